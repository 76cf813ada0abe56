package com.allenor;

import com.allenor.cache.Cache;
import com.allenor.db.ConnectionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Runs a statement on the bubu database for a test's own rows, and clears a table's cache group.
 */
public class TestDB {

	public static void exec(String sql, Object... values) throws Exception {
		// This always uses the data source named bubu.
		try (Connection conn = ConnectionHelper.getConnection("bubu"); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
		// Only the sys group is cleared. Cached selects on other tables stay, and the cache test
		// relies on that.
		new Cache(ENV_BUBU.BUBU_FW_CACHE + ":sys").clear();
	}
}
