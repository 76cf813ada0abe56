/*
 * String key/value cache contract per named group; clear affects only that group.
 */
package com.allenor.cache;

/** 
 * <p>缓存的实现接口(redis, ehcache)</p> 
 * 
 */ 
public interface IFCache {

	void set(String key, String value);

	String get(String key);

	void del(String key);

	boolean containsKey(String key);

	/** 只清除本组的数据. */
	void clear();
}
