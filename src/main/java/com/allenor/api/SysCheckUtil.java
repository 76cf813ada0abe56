/*
 * Validates system ID and key pairs against the sys table and caches the outcome in two static
 * flags, one for the main system and one for the filter system. checkSysKey and checkFilterSysKey
 * both delegate to check. check returns at once when its flag is true; otherwise it splits both
 * inputs on ##, queries the rows for the listed IDs and requires every non-empty ID to match its
 * key. On success the quoted ID list goes to the ENV_BUBU setter, whose return value becomes the
 * flag. writeResponseErrMsgForSysCheckErr writes the JSON error body sent to clients when the
 * check fails.
 */
package com.allenor.api;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.BubuJsonResultUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.dao.CommonDAO;
import com.allenor.fw.exception.DataAccessException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class SysCheckUtil {

	/**
	 * Shared by all callers; nothing in this class sets either flag back to false, so once one is
	 * true, later checks skip the query even when given different IDs.
	 */
	static boolean checkSysOk = false;
	static boolean checkFilterSysOk = false;

	public static boolean isCheckSysOk() {
		return checkSysOk;
	}

	public static boolean isCheckFilterSysOk() {
		return checkFilterSysOk;
	}

	public static void printNotConfigSysKeyMsg() {
		System.err.println();
		System.err.println("---------------------------------------------------------|");
		System.err.println("|                                                         |");
		System.err.println("|             SYS_ID OR SYS_KEY 有没有设置的项              |");
		System.err.println("|                 请找管理员(sysadmin)获取对应信息              |");
		System.err.println("|                                                         |");
		System.err.println("---------------------------------------------------------|");
		System.err.println();
	}

	public static void printSysKeyErrorMsg() {
		System.err.println();
		System.err.println("---------------------------------------------------------|");
		System.err.println("|                                                         |");
		System.err.println("|              SYS_ID OR SYS_KEY 有错误的项                |");
		System.err.println("|            请找管理员(sysadmin)获取对应信息                   |");
		System.err.println("|                                                         |");
		System.err.println("---------------------------------------------------------|");
		System.err.println();
	}

	public static void printSysKeySuccessMsg() {
		System.err.println();
		System.err.println("---------------------------------------------------------|");
		System.err.println("|                                                         |");
		System.err.println("|              sysKey 验证成功                             |");
		System.err.println("|                                                         |");
		System.err.println("|                                                         |");
		System.err.println("---------------------------------------------------------|");
		System.err.println();
	}

	public static void writeResponseErrMsgForSysCheckErr(HttpServletResponse response) throws IOException {
		response.setHeader("Cache-Control", "no-cache");
		// Expires 0 together with no-cache keeps clients from caching this error, and code 4000
		// marks it in the ReturnData.
		response.setDateHeader("Expires", 0);
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.setContentType("application/json");

		ReturnData returnData = new ReturnData();
		returnData.setCode("4000");
		returnData.setMsg("该系统没有配置sysId和sysKey, 请开发人员及时配置, 如有问题请联系管理员");
		returnData.setReturnJSONStr(BubuJsonResultUtil.error("该系统没有配置sysId和sysKey, 请开发人员及时配置, 如有问题请联系管理员"));

		response.getWriter().print(returnData.getReturnJSONStr());
		response.getWriter().flush();
		response.getWriter().close();
	}

	/**
	 * 
	 * checkFilterSysKey. <BR />
	 * 
	 */
	public static synchronized boolean checkFilterSysKey(String sysId, String sysKey) {

		// The flag is passed by value and overwritten with the result, so check itself never
		// touches the static fields.
		checkFilterSysOk = check(checkFilterSysOk, sysId, sysKey, "filter");

		// Any false result prints the error banner here, including cases where check has already
		// printed the not-configured banner or its own error banner.
		if (!checkFilterSysOk) {
			printSysKeyErrorMsg();
		}

		return checkFilterSysOk;
	}

	/**
	 * 
	 * checkSysKey. <BR />
	 * 多个SYS_ID,SYS_KEY之间用##分隔,数量必须一致. <BR />
	 * 
	 */
	public static synchronized boolean checkSysKey(String sysId, String sysKey) {

		checkSysOk = check(checkSysOk, sysId, sysKey, "sys");

		if (!checkSysOk) {
			printSysKeyErrorMsg();
		}

		return checkSysOk;
	}

	static synchronized boolean check(boolean checkSysOk, String sysId, String sysKey, String type) {

		if (checkSysOk) {
			return true;
		}

		if (StrUtil.isNull(sysId) || StrUtil.isNull(sysKey)) {
			printNotConfigSysKeyMsg();
			return checkSysOk;
		}

		String[] sysIds = sysId.split("##");
		String[] sysKeys = sysKey.split("##");

		// Unequal counts fail with no banner from check itself; for example 'a##b' with 'k1' gives
		// 2 IDs against 1 key.
		if (sysIds.length != sysKeys.length) {
			return checkSysOk;
		}

		int allIdCount = 0;
		StringBuffer sb = null;
		// Builds the SQL IN list by quoting each non-empty ID: 'a##b' becomes 'a','b' with
		// allIdCount 2, and 'a####b' skips its empty middle entry.
		for (String st : sysIds) {
			if (StrUtil.isNotNull(st)) {
				if (null == sb) {
					sb = new StringBuffer();
				} else {
					sb.append(",");
				}

				sb.append("'");
				sb.append(st);
				sb.append("'");
				allIdCount++;
			}
		}

		// If every ID is empty, sb stays null and the check fails.
		if (null == sb) {
			printNotConfigSysKeyMsg();
			return checkSysOk;
		}

		List<JSONObject> sysInfos = getSysInfo(sb.toString());

		int checkOkCount = 0;
		Map<String, String> map = new HashMap();
		// Pairs IDs with keys by position, so the first key belongs to the first ID, and a
		// repeated ID keeps its later key.
		for (int i = 0; i < sysIds.length; i++) {
			map.put(sysIds[i], sysKeys[i]);
		}

		for (JSONObject sysInfo : sysInfos) {
			// Rows missing a key or code are ignored; a row counts only when its stored key equals
			// the key supplied for its code.
			if (sysInfo.containsKey("SYS.SYS_KEY") && StrUtil.isNotNull(sysInfo.getString("SYS.SYS_KEY")) && sysInfo.containsKey("SYS.SYS_CODE")
					&& StrUtil.isNotNull(sysInfo.getString("SYS.SYS_CODE"))) {
				String realKey = sysInfo.getString("SYS.SYS_KEY");
				String id = sysInfo.getString("SYS.SYS_CODE");
				String key = map.get(id);

				if (realKey.equals(key)) {
					checkOkCount++;
				}
			}
		}

		// Comparing matched rows against non-empty IDs means every supplied ID must exist in the
		// table with the right key; a single unknown ID fails the whole check.
		if (allIdCount == checkOkCount) {
			if (type.equals("filter")) {
				return ENV_BUBU.setCurrentFilterSysId(sb.toString());
			} else {
				return ENV_BUBU.setCurrentSysId(sb.toString());
			}
		} else {
			printSysKeyErrorMsg();
			return checkSysOk;
		}
	}

	private static List<JSONObject> getSysInfo(String sysIds) {
		if (StrUtil.isNull(sysIds)) {
			return new ArrayList<>();
		}

		// The IN list arrives already quoted from check.
		String sql = "select * from sys where SYS_CODE in (" + sysIds + ")";

		try {
			List<JSONObject> data = new CommonDAO("bubu").select(
					"sys", sql, "this_is_sys_call_so_no_call_api", ENV_BUBU.BUBU_FW_CACHE, "this_is_sys_call_so_no_call_id");

			if (!data.isEmpty()) {
				return data;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		return new ArrayList<>();
	}
}
