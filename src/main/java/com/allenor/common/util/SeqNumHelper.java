package com.allenor.common.util;

import com.allenor.fw.exception.DataAccessException;

import org.apache.log4j.Logger;

/**
 * <p>Seq Number Helper</p>
 */
public class SeqNumHelper {
    static Logger log = Logger.getLogger(SeqNumHelper.class);

    /**
     * Fixed to "mysql", so the Redis branch below is never taken.
     */
    private static String type = "mysql";

    private static SeqNumber seqNumber;


    static{
        if("redis".equals(type)){
            seqNumber = new SeqNumberUseRedis();
        }else{
            seqNumber = new SeqNumberUseMysql();
        }
    }

    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType,  序列号类型
     * @return int
     */
    public static int getNewSeqNum(String dbSource,String seqType) throws DataAccessException {
        // The long result is cast to int, so values above Integer.MAX_VALUE wrap around.
        return (int)seqNumber.getNewSeqNum(dbSource,seqType);
    }

    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @return int
     */
    public static synchronized int getNewSeqNum(String dbSource,String seqType1, String seqType2) throws DataAccessException {
        return (int)seqNumber.getNewSeqNum(dbSource,seqType1, seqType2);
    }

}
