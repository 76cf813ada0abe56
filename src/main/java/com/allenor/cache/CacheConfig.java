/*
 * Reads /config/cache.json once, when the class is first used, and keeps the cache type, the
 * default data source and, for Redis, one RedisConfAttr per server entry in static fields that
 * Cache and RedisConfig read through the getters. getList returns the live list, not a copy.
 */
package com.allenor.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.common.util.ConfigUtil;
import com.allenor.common.util.PathUtil;
import com.allenor.common.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class CacheConfig {

    private static String CACHE_TYPE = "ehcache";//默认用ehcache
    private static String DEFAULT_DB_SOURCE = "";
    private static List<RedisConfAttr> list = new ArrayList<RedisConfAttr>();

    private static String CONFIG_FILE_PATH = "/config/cache.json";

    static {
        //读取配置文件并进行解析
        String jsonContext = ConfigUtil.loadJsonFile(PathUtil.getAbsRootDir(),CONFIG_FILE_PATH);
        if(StrUtil.isNull(jsonContext)){
            // An unreadable config stops class initialization, so every later Cache construction
            // fails too.
            throw new RuntimeException("读取不到cache的配置信息"+CONFIG_FILE_PATH);
        }
        JSONObject jsonObject = JSONObject.parseObject(jsonContext);
        String cacheType = StrUtil.getNotNullStringValue(jsonObject.getString("cacheType"),"ehcache");
        String defaultDbSource = jsonObject.getString("defaultDbSource");
        // Null when the key is absent; RedisConfig takes this value as its default pool name.
        DEFAULT_DB_SOURCE = defaultDbSource;
        CACHE_TYPE = cacheType;
        //如果是用redis 下面才进行解析
        if("redis".equalsIgnoreCase(cacheType)){
            // A "redis" array is required whenever cacheType is redis, since its size is read
            // unconditionally.
            JSONArray redis = jsonObject.getJSONArray("redis");

            for(int i = 0;i<redis.size();i++){
                JSONObject object = redis.getJSONObject(i);
                RedisConfAttr redisConfAttr = new RedisConfAttr();
                // Port and timeout fall back to 6379 and 3000 as given; e.g.
                // {"host":"h","dbSource":"main"} yields port 6379, timeout 3000 and no password.
                int port = StrUtil.getNotNullIntValue(object.getString("port"),6379);
                int timeout = StrUtil.getNotNullIntValue(object.getString("timeout"),3000);
                String pass = object.getString("pass");
                String host = object.getString("host");
                // Name that RedisConfig registers this entry's pool under; a repeated name
                // replaces the earlier pool.
                String dbSource = object.getString("dbSource");

                redisConfAttr.REDIS_HOST = host;
                redisConfAttr.REDIS_PORT = port;
                redisConfAttr.REDIS_PASS = pass;
                redisConfAttr.REDIS_TIMEOUT = timeout;
                redisConfAttr.dbSource = dbSource;
                list.add(redisConfAttr);
            }

        }


    }



    public static class RedisConfAttr{
        public String REDIS_HOST;
        public int REDIS_PORT;
        public int REDIS_TIMEOUT;
        public String REDIS_PASS;
        public String dbSource;

    }

    public static String getCacheType() {
        return CACHE_TYPE;
    }


    public static String getDefaultDbSource() {
        return DEFAULT_DB_SOURCE;
    }

    public static List<RedisConfAttr> getList() {
        return list;
    }


}
