/*
 * Builds one Jedis connection pool for each Redis entry in CacheConfig when the class loads and
 * stores the pools by dbSource name. Connections are handed out by name, and the no-argument form
 * uses the configured default name. Callers borrow with getJedis and hand back through
 * returnJedis, which closes the connection.
 */
package com.allenor.cache.redis;

import com.allenor.cache.CacheConfig;
import com.allenor.common.util.StrUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * <p>redis配置类</p>
 *
 *
 */
public class RedisConfig {
    //key=dbSource; value=连接池
    private static Map<String, JedisPool> poolConfigMap = new ConcurrentHashMap<String, JedisPool>();

    private static String DEFAULT_DATA_SOURCE = "default";

    //读取配置文件 获取所有的配置连接信息
    static {//初始化的时候就加载到内存中
        //读取配置信息 并对配置信息进行解析，
        List<CacheConfig.RedisConfAttr> configList = CacheConfig.getList();
        // Replaces "default" with the configured value; if that is null, getJedis() fails because
        // ConcurrentHashMap rejects null keys.
        DEFAULT_DATA_SOURCE = CacheConfig.getDefaultDbSource();
        for(CacheConfig.RedisConfAttr conf:configList){
            init(conf);
        }


    }


    /**
     * <p>按一条配置初始化连接池</p>
     *
     * @param conf redis连接配置
     */
    private static void init(CacheConfig.RedisConfAttr conf){
        JedisPoolConfig config = new JedisPoolConfig();

        config.setMaxIdle(1000);
        config.setMinIdle(0);
        // Idle connections are checked every 60000 ms (one minute), three per run, and evicted
        // after 300000 ms (five minutes) idle; nothing is tested on borrow or return.
        config.setMinEvictableIdleTimeMillis(300000l);
        config.setSoftMinEvictableIdleTimeMillis(-1l);
        config.setNumTestsPerEvictionRun(3);
        config.setTestOnBorrow(false);
        config.setTestOnReturn(false);
        config.setTestWhileIdle(false);
        config.setTimeBetweenEvictionRunsMillis(60000l);
        // The password is passed only when set, which chooses between the two JedisPool
        // constructors.
        if(StrUtil.isNotNull(conf.REDIS_PASS)){
            JedisPool pool = new JedisPool(config, conf.REDIS_HOST, conf.REDIS_PORT, conf.REDIS_TIMEOUT, conf.REDIS_PASS);
            poolConfigMap.put(conf.dbSource,pool);
        }else{
            JedisPool pool = new JedisPool(config, conf.REDIS_HOST, conf.REDIS_PORT, conf.REDIS_TIMEOUT);
            poolConfigMap.put(conf.dbSource,pool);
        }
    }

    /**
     * <p>获取默认数据源的连接对象</p>
     */
    public static Jedis getJedis(){
        return getJedis(DEFAULT_DATA_SOURCE);
    }
    public static Jedis getJedis(String dataSource){
        JedisPool pool = poolConfigMap.get(dataSource);
        if(null == pool ){
            // Thrown for any name that is not configured.
            throw new RuntimeException("cannot has "+dataSource+" redis datasource");
        }
        return pool.getResource();
    }

    public static void returnJedis(Jedis jedis){
        if(null != jedis){
            jedis.close();
        }

    }

}
