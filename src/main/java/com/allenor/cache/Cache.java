/*
 * Front for caching by group: the constructor picks a Redis or Ehcache backend once from
 * CacheConfig, and each operation logs the key and value at API debug level before or after
 * delegating to that backend.
 */
package com.allenor.cache;

import com.allenor.cache.ehcache.Ehcache;
import com.allenor.cache.redis.RedisCache;
import com.allenor.fw.log.Log;

/** 
 * <p>cache对外提供的接口</p> 
 * 
 */ 
public class Cache{
	Log log = new Log(Cache.class);
	IFCache ifCache;
	String group;
	public Cache(String group){
		this(group,0);
	}
	public Cache(String group,int expireTime){
		this.group = group;
		String cacheType = CacheConfig.getCacheType();

		// The match ignores case, so "Redis" also selects RedisCache; any other value, unknown
		// names included, falls to Ehcache.
		if(cacheType.equalsIgnoreCase("redis")){
			ifCache = new RedisCache(group,expireTime);
		}else{
			ifCache = new Ehcache(group,expireTime);
        }

	}

	public void set(String key,String value){
		log.apiDebug("CACHE", "CACHE [set K = {}] ", key);
		log.apiDebug("CACHE", "CACHE [set V = {}] ", value);
		ifCache.set(key, value);
	}

	public String get(String key){
		// The value is read first so that the log shows what the backend returned, which may be
		// null.
		String value = ifCache.get(key);
		log.apiDebug("CACHE", "CACHE [get K = {}] ", key);
		log.apiDebug("CACHE", "CACHE [get V = {}] ", value);
		return value;
	}

	public void del(String key){
		log.apiDebug("CACHE", "CACHE [delete K = {}] ", key);
		ifCache.del(key);
	}

	public boolean containsKey(String key){
		boolean isContains = ifCache.containsKey(key);
		log.apiDebug("CACHE", "CACHE [containsKey K = {} ? {} ] ", key, isContains);
		return isContains;
	}

	public void clear(){
		log.apiDebug("CACHE", "CACHE [clear group = {}] ", group);
		ifCache.clear();
	}
}
