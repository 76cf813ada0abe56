package com.allenor.common.util;

import com.allenor.fw.exception.DataAccessException;

/**
 * <p>序列号底层 抽象类</p>
 */
public abstract class SeqNumber {

    /**
     * Used as the MySQL table name and as the Redis cache group.
     */
    public static String SEQ_NUMBER_TABLE_NAME = "SYS_SEQUENCE";

    /**
     * First number returned for a new sequence.
     */
    public static int SEQ_NUMBER_START = 1000;

    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType,  序列号类型
     * @return long
     */
    public abstract long getNewSeqNum(String dbSource,String seqType) throws DataAccessException;

    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @return long
     */
    public abstract long getNewSeqNum(String dbSource, String seqType1, String seqType2) throws DataAccessException;

    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @param nums,     序列号步长
     * @return long
     */
    public abstract long getNewSeqNum(String dbSource, String seqType1, String seqType2, int nums) throws DataAccessException;
}
