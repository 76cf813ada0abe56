/*
 * Builds a single-table select or insert from column and value pairs gathered by setters, and runs
 * it on a connection passed in by the caller, binding every value as a parameter. Both run methods
 * close the connection they are given, so each call needs a fresh one. Condition values and insert
 * values sit in their own lists, matched by position to their columns.
 */
package com.allenor.db;

import com.allenor.fw.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 拼装单表的查询和插入语句,值都作为参数传入,执行后关闭传入的连接. <BR />
 * 
 */
public class SqlHelper {

	String table;
	String selectColumn = "*";
	List<String> wheres = new ArrayList<String>();
	List<String> insertColumns = new ArrayList<String>();
	List<Object> whereValues = new ArrayList<Object>();
	List<Object> insertValues = new ArrayList<Object>();

	public void setTable(String table) {
		this.table = table;
	}

	public void setSelectColumn(String selectColumn) {
		this.selectColumn = selectColumn;
	}

	public void setWhereForString(String column, String operator, String value) {
		// The operator is trimmed and the value becomes a ?, so ("CODE", " = ", "A") adds CODE = ?
		// and binds A.
		wheres.add(column + " " + operator.trim() + " ?");
		whereValues.add(value);
	}

	public void setInsertForString(String column, String value) {
		insertColumns.add(column);
		insertValues.add(value);
	}

	public void setInsertForInt(String column, int value) {
		insertColumns.add(column);
		insertValues.add(value);
	}

	/**
	 * 
	 * selectAndGetIntValue 查询第一行column列的整数值,没有数据时为0. <BR />
	 * 
	 */
	public int selectAndGetIntValue(Connection conn, String column, String desc) throws DataAccessException {
		// Several conditions are joined with and; none gives no where clause.
		String sql = "select " + selectColumn + " from " + table + (wheres.isEmpty() ? "" : " where " + String.join(" and ", wheres));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(conn, sql, whereValues);
			rs = stmt.executeQuery();
			// Only the first row is read, and column must be among the selected columns.
			return rs.next() ? rs.getInt(column) : 0;
		} catch (SQLException e) {
			throw new DataAccessException(desc + " : " + sql, e);
		} finally {
			ConnectionHelper.close(rs);
			ConnectionHelper.close(stmt);
			ConnectionHelper.close(conn);
		}
	}

	/**
	 * 
	 * insert 插入一行,返回插入的行数. <BR />
	 * 
	 */
	public int insert(Connection conn, String desc) throws DataAccessException {
		String sql = "insert into " + table + " (" + String.join(",", insertColumns) + ") values ("
				+ String.join(",", java.util.Collections.nCopies(insertColumns.size(), "?")) + ")";
		PreparedStatement stmt = null;
		try {
			stmt = prepare(conn, sql, insertValues);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException(desc + " : " + sql, e);
		} finally {
			ConnectionHelper.close(stmt);
			ConnectionHelper.close(conn);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, List<Object> values) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			stmt.setObject(i + 1, values.get(i));
		}
		return stmt;
	}
}
