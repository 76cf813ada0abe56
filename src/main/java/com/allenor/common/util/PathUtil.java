/*
 * Resolves the root directory from the bubu.root system property or else the working directory,
 * and joins path segments.
 */
package com.allenor.common.util;

/**
 * 路径工具. <BR />
 * 
 */
public class PathUtil {

	/**
	 * 
	 * getAbsRootDir 存放config/的目录: 系统属性bubu.root,默认为当前目录. <BR />
	 * 
	 */
	public static String getAbsRootDir() {
		return System.getProperty("bubu.root", System.getProperty("user.dir"));
	}

	/**
	 * 
	 * getProjectRootDir 视图文件所在的目录: 根目录下的view. <BR />
	 * 
	 */
	public static String getProjectRootDir() {
		return add(getAbsRootDir(), "view");
	}

	/**
	 * 
	 * add 用一个/连接两段路径. <BR />
	 * 
	 */
	public static String add(String a, String b) {
		// null parts become empty, and one trailing slash on a and one leading slash on b are
		// dropped, so add("/r/", "/c") gives /r/c and add(null, "x") gives /x.
		String left = a == null ? "" : a;
		String right = b == null ? "" : b;
		if (left.endsWith("/")) {
			left = left.substring(0, left.length() - 1);
		}
		if (right.startsWith("/")) {
			right = right.substring(1);
		}
		return left + "/" + right;
	}
}
