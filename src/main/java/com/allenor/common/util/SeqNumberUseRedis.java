/*
 * Generates sequence numbers as Redis counters in the SYS_SEQUENCE group, keyed by upper-cased
 * table and type. When a key does not exist yet, the increment is SEQ_NUMBER_START instead of the
 * step.
 */
package com.allenor.common.util;

import com.allenor.cache.redis.RedisCache;

/**
 * <p>使用redis来实现序列号生成</p>
 */
public class SeqNumberUseRedis extends SeqNumber {

    /**
     * <p>获取新序列号，key不存在时从默认起始值开始</p>
     */
    public long getNewSeqNum(String dbSource, String table, String type, int nums) {
        //查看当前需要存储的序列号是否已存在
        if(!isExistSeqNum(dbSource,table,type)){
            //第一次去存的时候 必须要从默认值开始
            nums = SEQ_NUMBER_START;
        }

        // Example: the first call for ("order","") passes 1000 to inc on key ORDER:, and later
        // calls pass the step, which is 1 by default.
        RedisCache redisCache = RedisCache.getInstanceByDataSource(dbSource,SEQ_NUMBER_TABLE_NAME,0);
        String key = convertToKey(table,type);
        return redisCache.inc(key, nums);
    }

    /**
     * <p>获取新序列号 方法重载</p>
     */
    public long getNewSeqNum(String dbSource, String table, String type) {
        return getNewSeqNum(dbSource, table,type,1);
    }

    /**
     * <p>获取新序列号 方法重载</p>
     */
    public long getNewSeqNum(String dbSource, String table) {
        // An empty type gives a key ending in a colon.
        return getNewSeqNum(dbSource,table,"");
    }

    //转换为key
    private String convertToKey(String table,String type){
        // Upper-casing makes "order" and "ORDER" share one counter.
        String result = table.toUpperCase();
        result += ":"+type.toUpperCase();
        return result;
    }


    /**
     * <p>是否存在序列号，默认以第一次出现的key作为起始条件</p>
     */
    private boolean isExistSeqNum(String dbSource, String table,String type){
        String key = convertToKey(table,type);
        RedisCache redisCache = RedisCache.getInstanceByDataSource(dbSource,SEQ_NUMBER_TABLE_NAME,0);
        return redisCache.containsKey(key);
    }



}
