/*
 * Opens JDBC connections by data source name from config/db.json, which is parsed once when the
 * class initialises; each named entry supplies url, user and pass.
 */
package com.allenor.db;

import com.alibaba.fastjson.JSONObject;
import com.allenor.common.util.ConfigUtil;
import com.allenor.common.util.PathUtil;
import com.allenor.fw.exception.DataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 数据库连接,按config/db.json中数据源的名称取得. <BR />
 * 
 */
public class ConnectionHelper {

	private static String CONFIG_FILE_PATH = "/config/db.json";

	private static JSONObject config = JSONObject.parseObject(ConfigUtil.loadJsonFile(PathUtil.getAbsRootDir(), CONFIG_FILE_PATH));

	/**
	 * 
	 * getConnection 取得数据源的连接,null为默认数据源(defaultDbSource). <BR />
	 * 
	 */
	public static Connection getConnection(String dbSource) throws DataAccessException {
		// null uses the source named by defaultDbSource.
		String name = dbSource == null ? config.getString("defaultDbSource") : dbSource;
		JSONObject db = config.getJSONObject(name);
		try {
			if (db == null) {
				// An unknown name is thrown as SQLException so the same catch wraps it, with the
				// source name, in a DataAccessException.
				throw new SQLException("no db source " + name + " in " + CONFIG_FILE_PATH);
			}
			return DriverManager.getConnection(db.getString("url"), db.getString("user"), db.getString("pass"));
		} catch (SQLException e) {
			throw new DataAccessException("取不到数据库连接 " + name, e);
		}
	}

	/**
	 * 
	 * close 关闭ResultSet,Statement或Connection,可为null. <BR />
	 * 
	 */
	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// Close errors are printed rather than thrown, so cleanup in finally never
				// replaces the exception already in flight.
				e.printStackTrace();
			}
		}
	}
}
