/*
 * Per-user read view over the cache group SESSION: plus the ID; the API test writes this group
 * directly.
 */
package com.allenor.session;

import com.allenor.cache.Cache;

/**
 * 用户的会话数据,存放在缓存中(组 SESSION:用户ID). <BR />
 * 
 */
public class Session {

	Cache cache;

	public Session(String bubuID) {
		cache = new Cache("SESSION:" + bubuID);
	}

	public String get(String key) {
		return cache.get(key);
	}
}
