/*
 * Runs SQL built from API config against one named data source, binding values as parameters.
 * Selects read through an optional cache group cacheType:table, keyed by the SQL plus the JSON of
 * its parameters, and store the result after a database read. Inserts, updates and deletes call
 * clear on that group in finally, even when the statement fails. Each database access opens its
 * own connection and closes it in finally.
 */
package com.allenor.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.allenor.cache.Cache;
import com.allenor.common.util.StrUtil;
import com.allenor.db.ConnectionHelper;
import com.allenor.fw.exception.DataAccessException;
import com.allenor.fw.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用DAO,执行API配置生成的SQL,变量值作为参数(?)传入. <BR />
 * 
 * 有cacheType时,查询结果存入缓存(组: cacheType:表名),同表的增删改清除该组. <BR />
 * 
 */
public class CommonDAO {

	Log log = new Log(CommonDAO.class);

	/**
	 * Data source name passed to ConnectionHelper; null picks the default source.
	 */
	String db;

	public CommonDAO(String db) {
		this.db = db;
	}

	/**
	 * 
	 * select 查询,每行一个JSONObject,键为 表名.列名(大写),值为字符串. <BR />
	 * 
	 */
	public List<JSONObject> select(String table, String sql, String api, String cacheType, String callID, Object... params) throws DataAccessException {
		Cache cache = getCache(table, cacheType);
		// The same SQL with other parameters gets its own entry, as the key is sql followed by a
		// JSON array such as ["138"].
		String cacheKey = sql + JSON.toJSONString(params);
		String cached = cache == null ? null : cache.get(cacheKey);
		if (cached != null) {
			// A cache hit skips both the debug log and the database.
			return JSON.parseArray(cached, JSONObject.class);
		}
		log.apiDebug(api, "{} | CALL ID: {} | [SQL] {} {}", api, callID, sql, JSON.toJSONString(params));

		List<JSONObject> list = new ArrayList<JSONObject>();
		Connection conn = ConnectionHelper.getConnection(db);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(conn, sql, params);
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject(true);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String tableName = meta.getTableName(i);
					// A column with a table name becomes TABLE.COLUMN in upper case, so
					// membercard.phone gives MEMBERCARD.PHONE; when the driver reports no table
					// name, only the label is used.
					String key = StrUtil.isNull(tableName) ? meta.getColumnLabel(i) : tableName + "." + meta.getColumnLabel(i);
					// Every value is read as a string whatever the column type, and SQL NULL stays
					// null.
					row.put(key.toUpperCase(), rs.getString(i));
				}
				list.add(row);
			}
		} catch (SQLException e) {
			throw new DataAccessException(sql, e);
		} finally {
			ConnectionHelper.close(rs);
			ConnectionHelper.close(stmt);
			ConnectionHelper.close(conn);
		}

		if (cache != null) {
			// WriteMapNullValue keeps null columns as keys, so a cached row has the same key set
			// as one read from the database.
			cache.set(cacheKey, JSON.toJSONString(list, SerializerFeature.WriteMapNullValue));
		}
		return list;
	}

	/**
	 * 
	 * insert 插入,返回生成的ID. <BR />
	 * 
	 */
	public int insert(String table, String sql, String api, String cacheType, String callID, Object... params) throws DataAccessException {
		// A one-element array, because the lambda can write only to an effectively final variable.
		int[] id = new int[1];
		execute(table, sql, api, cacheType, callID, params, stmt -> {
			stmt.executeUpdate();
			ResultSet keys = stmt.getGeneratedKeys();
			// Only the first generated key is read; id stays 0 when the driver returns none.
			if (keys.next()) {
				id[0] = keys.getInt(1);
			}
			return 1;
		});
		return id[0];
	}

	/**
	 * 
	 * update 更新,返回是否有行被更新. <BR />
	 * 
	 */
	public boolean update(String table, String sql, String api, String cacheType, String callID, Object... params) throws DataAccessException {
		// true when at least one row changed; the API test expects false when it deletes a row a
		// second time.
		return execute(table, sql, api, cacheType, callID, params, stmt -> stmt.executeUpdate()) > 0;
	}

	/**
	 * 
	 * delete 删除,返回是否有行被删除. <BR />
	 * 
	 */
	public boolean delete(String table, String sql, String api, String cacheType, String callID, Object... params) throws DataAccessException {
		return execute(table, sql, api, cacheType, callID, params, stmt -> stmt.executeUpdate()) > 0;
	}

	/**
	 * Statement action allowed to throw SQLException, which the java.util.function types can't.
	 */
	private interface Update {
		int run(PreparedStatement stmt) throws SQLException;
	}

	private int execute(String table, String sql, String api, String cacheType, String callID, Object[] params, Update update) throws DataAccessException {
		log.apiDebug(api, "{} | CALL ID: {} | [SQL] {} {}", api, callID, sql, JSON.toJSONString(params));
		Connection conn = ConnectionHelper.getConnection(db);
		PreparedStatement stmt = null;
		try {
			stmt = prepare(conn, sql, params);
			return update.run(stmt);
		} catch (SQLException e) {
			throw new DataAccessException(sql, e);
		} finally {
			ConnectionHelper.close(stmt);
			ConnectionHelper.close(conn);
			// Cleared in finally, so even a failed write drops the cached selects for this table.
			Cache cache = getCache(table, cacheType);
			if (cache != null) {
				cache.clear();
			}
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		// RETURN_GENERATED_KEYS is requested for every statement, selects included, so insert can
		// read its keys.
		PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	private Cache getCache(String table, String cacheType) {
		// A cacheType that is null, blank or "null" turns caching off.
		return StrUtil.isNull(cacheType) ? null : new Cache(cacheType + ":" + table);
	}
}
