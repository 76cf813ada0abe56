/*
 * In-process ehcache store where each group name maps to one named cache in the shared singleton
 * CacheManager, so instances for the same group see the same entries.
 */
package com.allenor.cache.ehcache;

import com.allenor.cache.IFCache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/** 
 * <p>进程内的ehcache缓存,每个组一个cache</p> 
 * 
 */ 
public class Ehcache implements IFCache {

	private static CacheManager manager = CacheManager.create();

	net.sf.ehcache.Cache cache;
	int expireTime;

	/**
	 * expireTime为过期秒数,0为不过期.
	 */
	public Ehcache(String group, int expireTime) {
		this.expireTime = expireTime;
		// Locking the manager makes the exists-then-add step atomic, so two instances for one
		// group don't both add it.
		synchronized (manager) {
			if (!manager.cacheExists(group)) {
				// Created eternal with a heap limit of 0, which ehcache treats as unbounded; a
				// per-entry time to live is set in set instead.
				manager.addCache(new net.sf.ehcache.Cache(new CacheConfiguration(group, 0).eternal(true)));
			}
			cache = manager.getCache(group);
		}
	}

	public void set(String key, String value) {
		Element element = new Element(key, value);
		if (expireTime > 0) {
			element.setTimeToLive(expireTime);
		}
		cache.put(element);
	}

	public String get(String key) {
		Element element = cache.get(key);
		return element == null ? null : (String) element.getObjectValue();
	}

	public void del(String key) {
		cache.remove(key);
	}

	public boolean containsKey(String key) {
		return cache.get(key) != null;
	}

	public void clear() {
		cache.removeAll();
	}
}
