/*
 * Turns the SQL part of an API config into SQL text by joining TYPE, TABLE and clause fragments,
 * leaving out any condition or column value whose text contains _NULL. The map always holds table.
 * SELECT adds sql and countSql, INSERT adds sql, and UPDATE and DELETE add sql and oldSql. Any
 * other TYPE yields table alone. TYPE is upper-cased first, so select works too.
 */
package com.allenor.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.common.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把API配置中的SQL部分转换成SQL语句. <BR />
 * 
 * TYPE: SELECT(COLUMN, WHERE, ORDER), INSERT(VALUES), UPDATE(SET, WHERE), DELETE(WHERE); TABLE: 表名. <BR />
 * WHERE为条件的数组, VALUES和SET为 列:值; 含有_NULL(没有值的变量)的条件或值不使用. <BR />
 * 
 */
public class SqlConfigHelper {

	private static final String NULL_VAR = "_NULL";

	/**
	 * 
	 * getSQL 返回 sql, countSql(SELECT的总数), oldSql(UPDATE和DELETE之前的数据), table. <BR />
	 * 
	 */
	public static Map<String, String> getSQL(JSONObject sqlJson) {
		Map<String, String> map = new HashMap<String, String>();
		String type = sqlJson.getString("TYPE").toUpperCase();
		String table = sqlJson.getString("TABLE");
		String where = "";
		JSONArray whereArray = sqlJson.getJSONArray("WHERE");
		List<String> conditions = new ArrayList<String>();
		for (int i = 0; whereArray != null && i < whereArray.size(); i++) {
			// A condition is dropped if _NULL appears anywhere in it, so ["PHONE = '1'", "NAME =
			// _NULL"] gives " where PHONE = '1'".
			if (!whereArray.getString(i).contains(NULL_VAR)) {
				conditions.add(whereArray.getString(i));
			}
		}
		// When every condition is dropped there is no where clause at all, and the statement
		// covers the whole table.
		if (!conditions.isEmpty()) {
			where = " where " + String.join(" and ", conditions);
		}

		map.put("table", table);
		if (type.equals("SELECT")) {
			String order = StrUtil.isNull(sqlJson.getString("ORDER")) ? "" : " order by " + sqlJson.getString("ORDER");
			// COLUMN defaults to *, and ORDER is appended only when set.
			map.put("sql", "select " + StrUtil.getNotNullStringValue(sqlJson.getString("COLUMN"), "*") + " from " + table + where + order);
			// Counts rows under the same where, ignoring COLUMN and ORDER.
			map.put("countSql", "select count(*) as _COUNT from " + table + where);
		} else if (type.equals("INSERT")) {
			Map<String, String> values = withoutNull(sqlJson.getJSONObject("VALUES"));
			// withoutNull returns a LinkedHashMap, so the column list and the value list come out
			// in the same config order.
			map.put("sql", "insert into " + table + " (" + String.join(",", values.keySet()) + ") values (" + String.join(",", values.values()) + ")");
		} else if (type.equals("UPDATE")) {
			List<String> sets = new ArrayList<String>();
			for (Map.Entry<String, String> entry : withoutNull(sqlJson.getJSONObject("SET")).entrySet()) {
				sets.add(entry.getKey() + " = " + entry.getValue());
			}
			map.put("sql", "update " + table + " set " + String.join(",", sets) + where);
			// Selects the rows under the same where that the update will touch.
			map.put("oldSql", "select * from " + table + where);
		} else if (type.equals("DELETE")) {
			map.put("sql", "delete from " + table + where);
			map.put("oldSql", "select * from " + table + where);
		}
		return map;
	}

	/**
	 * 
	 * withoutNull 去掉值中含有_NULL的列. <BR />
	 * 
	 */
	private static Map<String, String> withoutNull(JSONObject columns) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : columns.entrySet()) {
			// Values are compared as text, so non-string values go through String.valueOf.
			if (!String.valueOf(entry.getValue()).contains(NULL_VAR)) {
				result.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return result;
	}
}
