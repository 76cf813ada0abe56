/*
 * String checks for config values, where a missing variable shows up as the text null.
 */
package com.allenor.common.util;

/**
 * 字符串工具. <BR />
 * 
 */
public class StrUtil {

	/**
	 * 
	 * isNull 为null,空白或者文本"null"(缺少的变量取值为"null"). <BR />
	 * 
	 */
	public static boolean isNull(String s) {
		// Trimmed first, so " null " counts as null; "NULL" does not, since equals is
		// case-sensitive.
		return s == null || s.trim().isEmpty() || s.trim().equals("null");
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}

	public static String getNotNullStringValue(String s, String defaultValue) {
		return isNull(s) ? defaultValue : s;
	}

	public static int getNotNullIntValue(String s, int defaultValue) {
		return isNumber(s) ? Integer.parseInt(s.trim()) : defaultValue;
	}

	/**
	 * 
	 * isNumber 整数或小数. <BR />
	 * 
	 */
	public static boolean isNumber(String s) {
		// An optional minus sign, digits, and an optional fraction; "-12.5" matches, while "+1"
		// and "1e3" don't.
		return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * 
	 * replaceAll 按原文替换,不作正则解析. <BR />
	 * 
	 */
	public static String replaceAll(String s, String find, String replacement) {
		return s == null ? null : s.replace(find, replacement);
	}
}
