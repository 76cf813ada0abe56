/*
 * Redis store where every key is prefixed with group and a colon, so groups share one keyspace
 * without colliding. Each operation borrows a Jedis connection inside run and returns it in
 * finally, even when the command throws.
 */
package com.allenor.cache.redis;

import com.allenor.cache.IFCache;

import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * <p>redis缓存,key存为 组名:key,组之间互不影响</p>
 *
 */
public class RedisCache implements IFCache {
    /**
     * null selects the default Redis source in getJedis.
     */
    private String dataSource;
    private String group;
    private int expireTime;

    /**
     * <p>使用默认数据源,expireTime为过期秒数,0为不过期</p>
     */
    public RedisCache(String group, int expireTime) {
        this(null, group, expireTime);
    }

    private RedisCache(String dataSource, String group, int expireTime) {
        this.dataSource = dataSource;
        this.group = group;
        this.expireTime = expireTime;
    }

    public static RedisCache getInstanceByDataSource(String dataSource, String group, int expireTime) {
        return new RedisCache(dataSource, group, expireTime);
    }

    private Jedis getJedis() {
        return dataSource == null ? RedisConfig.getJedis() : RedisConfig.getJedis(dataSource);
    }

    /**
     * Group CARD and key 7 become CARD:7.
     */
    private String toKey(String key) {
        return group + ":" + key;
    }

    private <T> T run(Function<Jedis, T> command) {
        Jedis jedis = getJedis();
        try {
            return command.apply(jedis);
        } finally {
            RedisConfig.returnJedis(jedis);
        }
    }

    public void set(String key, String value) {
        // With expireTime above 0 the key is written with SETEX for that many seconds; 0 or less
        // writes it without expiry.
        run(jedis -> expireTime > 0 ? jedis.setex(toKey(key), expireTime, value) : jedis.set(toKey(key), value));
    }

    public String get(String key) {
        return run(jedis -> jedis.get(toKey(key)));
    }

    public void del(String key) {
        run(jedis -> jedis.del(toKey(key)));
    }

    public boolean containsKey(String key) {
        return run(jedis -> jedis.exists(toKey(key)));
    }

    /**
     * <p>key加上nums,返回加后的值</p>
     */
    public long inc(String key, int nums) {
        // INCRBY on the prefixed key; a missing key counts as 0, so inc(k, 3) on a new key returns
        // 3.
        return run(jedis -> jedis.incrBy(toKey(key), nums));
    }

    public void clear() {
        run(jedis -> {
            // Scans only keys matching group:*, with 1000 as the batch hint, deleting each batch
            // until the cursor returns to the start value, which is how SCAN marks a full pass.
            ScanParams params = new ScanParams().match(toKey("*")).count(1000);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                if (!result.getResult().isEmpty()) {
                    jedis.del(result.getResult().toArray(new String[0]));
                }
                cursor = result.getCursor();
            } while (!cursor.equals(ScanParams.SCAN_POINTER_START));
            return null;
        });
    }
}
