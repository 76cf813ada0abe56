/*
 * Holds platform constants and two static system-ID strings that getters read and setters
 * overwrite, shared by every caller of this class.
 */
package com.allenor;

/**
 * 平台的全局常量和当前系统信息. <BR />
 * 
 */
public class ENV_BUBU {

	/** API之间调用时的调用来源. */
	public static final String API_CALLSOURCE_API = "API";

	/** 框架自身查询(sys等)使用的缓存类型. */
	public static final String BUBU_FW_CACHE = "BUBU_FW_CACHE";

	/** "true"时,执行过滤器能取到$TABLE,$SYS_NEW_SQL(变量为?),$SYS_OLD_DATA. */
	public static String LOG_FILTER_MODEL = "false";

	/** sysId/sysKey验证通过的系统ID,带引号并以逗号分隔,如 'a','b'. */
	private static String currentSysId;
	/**
	 * System ID kept for filters, separate from currentSysId; the API test resets it to null in
	 * its cleanup.
	 */
	private static String currentFilterSysId;

	public static String getCurrentSysId() {
		return currentSysId;
	}

	public static boolean setCurrentSysId(String sysId) {
		currentSysId = sysId;
		return true;
	}

	public static String getCurrentFilterSysId() {
		return currentFilterSysId;
	}

	public static boolean setCurrentFilterSysId(String sysId) {
		currentFilterSysId = sysId;
		return true;
	}
}
