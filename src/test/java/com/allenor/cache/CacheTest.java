/*
 * Runs the same checks against the default Redis-backed Cache and against Caches whose ifCache is
 * replaced by Ehcache, so both back ends must agree. The checks cover keys kept apart by group,
 * del and clear acting only within one group, and entries expiring.
 */
package com.allenor.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allenor.cache.ehcache.Ehcache;
import com.allenor.cache.redis.RedisConfig;
import com.allenor.common.util.IDUtil;

import org.junit.Test;

public class CacheTest {

	@Test
	public void redisAndEhcacheKeepTheSameRules() throws Exception {
		// A fresh group name keeps keys left in Redis by earlier runs out of the way.
		String group = IDUtil.getID();
		Cache redis = new Cache(group);
		Cache redisOther = new Cache(group + "_other");
		Cache redisExpiring = new Cache(group + "_expiring", 1);
		Cache ehcache = new Cache(group);
		// The second argument matches the Redis constructor: 0 for the plain caches and 1 for the
		// expiring ones.
		ehcache.ifCache = new Ehcache(group, 0);
		Cache ehcacheOther = new Cache(group);
		ehcacheOther.ifCache = new Ehcache(group + "_other", 0);
		Cache ehcacheExpiring = new Cache(group);
		ehcacheExpiring.ifCache = new Ehcache(group + "_expiring", 1);

		checkGroups(redis, redisOther);
		checkGroups(ehcache, ehcacheOther);
		redisExpiring.set("k", "v");
		ehcacheExpiring.set("k", "v");
		assertEquals("v", redisExpiring.get("k"));
		assertEquals("v", ehcacheExpiring.get("k"));
		// The 2.1 s wait must outlast the lifetime of 1 given to both expiring caches.
		Thread.sleep(2100);
		assertNull(redisExpiring.get("k"));
		assertNull(ehcacheExpiring.get("k"));
	}

	/**
	 * Setting "a" in other must not overwrite cache's "a", and clear must leave other's value in
	 * place.
	 */
	static void checkGroups(Cache cache, Cache other) {
		cache.set("a", "1");
		cache.set("b", "2");
		other.set("a", "other");
		assertEquals("1", cache.get("a"));
		assertEquals("other", other.get("a"));

		cache.del("b");
		assertFalse(cache.containsKey("b"));
		assertTrue(cache.containsKey("a"));

		cache.clear();
		assertNull(cache.get("a"));
		assertEquals("other", other.get("a"));
	}

	@Test(expected = RuntimeException.class)
	public void unknownRedisDataSourceFails() {
		RedisConfig.getJedis("no_such_source");
	}
}
