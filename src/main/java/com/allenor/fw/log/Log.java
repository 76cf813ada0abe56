/*
 * Wraps a log4j Logger and fills each {} placeholder, in order, with one argument.
 */
package com.allenor.fw.log;

import org.apache.log4j.Logger;

/**
 * API日志,格式中的{}按顺序替换成参数. <BR />
 * 
 */
public class Log {

	Logger logger;

	public Log(Class clazz) {
		logger = Logger.getLogger(clazz);
	}

	public void apiDebug(String api, String format, Object... args) {
		// The message is formatted only when debug is on.
		if (logger.isDebugEnabled()) {
			logger.debug(format(format, args));
		}
	}

	public void apiInfo(String api, String format, Object... args) {
		logger.info(format(format, args));
	}

	private static String format(String format, Object... args) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (Object arg : args) {
			int index = format.indexOf("{}", start);
			// Extra arguments are dropped and extra {} stay as written, so ("a {} b {}", 1) gives
			// "a 1 b {}".
			if (index < 0) {
				break;
			}
			sb.append(format, start, index).append(arg);
			start = index + 2;
		}
		return sb.append(format.substring(start)).toString();
	}
}
