package com.allenor.common.util;

import java.util.UUID;

/**
 * ID生成. <BR />
 * 
 */
public class IDUtil {

	/**
	 * 
	 * getID 新的唯一ID. <BR />
	 * 
	 */
	public static String getID() {
		// The result is 32 lowercase hex characters: the UUID with its four dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
