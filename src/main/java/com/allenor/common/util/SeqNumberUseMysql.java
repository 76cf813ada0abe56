package com.allenor.common.util;

import com.allenor.db.ConnectionHelper;
import com.allenor.db.SqlHelper;
import com.allenor.fw.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * <p>使用mysql作为序列号存储的工具类</p>
 */
public class SeqNumberUseMysql extends SeqNumber {
    static Logger log = Logger.getLogger(SeqNumHelper.class);

    private static final String NO_TYPE2 = "";


    /**
     * <p> 获取新序列号 </p>
     *
     * @param dbSource, 数据库连接参数
     * @param seqType,  序列号类型
     * @return long
     */
    public synchronized long getNewSeqNum(String dbSource, String seqType) throws DataAccessException {
        return getNewSeqNum(dbSource, seqType, NO_TYPE2);
    }

    /**
     * <p> 获取新序列号 </p>
     *
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @return long
     */
    public synchronized long getNewSeqNum(String dbSource,String seqType1, String seqType2 ) throws DataAccessException {
        return getNewSeqNum(dbSource,seqType1, seqType2,  1);
    }

    /**
     * <p> 获取新序列号 </p>
     *
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @param step,     序列号步长
     * @return long
     */
    public synchronized long getNewSeqNum(String dbSource,String seqType1, String seqType2, int step) throws DataAccessException {
        return getNewSeqNum(dbSource,seqType1, seqType2, step, SEQ_NUMBER_START);
    }

    /**
     * <p>得到 序列号所存储的表名</p>
     *
     *
     * @param 无
     * @return String 存储序列号的表名称
     */
    private String getSeqTableName() {
        return SEQ_NUMBER_TABLE_NAME;
    }

    /**
     * <p> 获取新序列号 </p>
     *
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @param step,     序列号步长
     * @param defaultValue,   序列号不存在时的起始值
     * @return int
     */
    private int getNewSeqNum(String dbSource,String seqType1, String seqType2, int step, int defaultValue) throws DataAccessException {

        seqType1 = seqType1.toUpperCase();  //为了避免程式中大小写不一致的问题，都改为大写字母
        seqType2 = seqType2 == null ? NO_TYPE2 : seqType2.toUpperCase();  //为了避免程式中大小写不一致的问题，都改为大写字母

        // Existence check, read and update are separate statements, not one transaction.
        if (!isExistSeqNum(dbSource,seqType1, seqType2)) {
            // 不在 特定字段对应的 序列号 这个表中 建立以个默认记录
            createDefaultSeqNum(dbSource,seqType1, seqType2, defaultValue + step);
            return defaultValue;
        } else {
            int seq = 0;
            boolean found = false;

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                String sql = "select SEQ_NUM from " + getSeqTableName() + " where SEQ_TYPE1 = ? and  SEQ_TYPE2 = ?";

                conn = ConnectionHelper.getConnection(dbSource);
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, seqType1);
                stmt.setString(2, seqType2);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // Marks that a row was found; if it vanished after the check, 0 is returned
                    // without an update.
                    found = true;
                    seq = rs.getInt("SEQ_NUM");
                }

            } catch (SQLException e) {
                log.fatal(e);
                e.printStackTrace();
                throw new DataAccessException("DAO　Layou 取得最新可用的序列号 : ", e);
            } finally {
                ConnectionHelper.close(rs);
                ConnectionHelper.close(stmt);
                ConnectionHelper.close(conn);
            }

            if (found) {
                // Stored value moves forward by step; the returned seq is the value read before
                // this update.
                updateSeqNum(dbSource, seqType1, seq + step, seqType2);
            }

            return seq;
        }
    }

    /**
     * <p> 更新 序列号 </p>
     *
     * @param seqType1, 序列号类型1
     * @param nextSeqNum,       更新后的序列号
     * @param seqType2, 序列号类型2，可为空 或""
     * @return boolean 更新成功 true, 更新失败，false
     */
    private boolean updateSeqNum(String dbSource, String seqType1, int nextSeqNum, String seqType2) throws DataAccessException {
        boolean isOK = false;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "update " + getSeqTableName() + " set SEQ_NUM = ? where SEQ_TYPE1 = ? AND SEQ_TYPE2 = ?";

            conn = ConnectionHelper.getConnection(dbSource);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, nextSeqNum);
            stmt.setString(2, seqType1.toUpperCase());
            stmt.setString(3, seqType2.toUpperCase());

            // The update count is ignored by the caller, so a failed update reissues the same
            // number next time.
            if (stmt.executeUpdate() > 0) isOK = true;

        } catch (SQLException e) {
            log.fatal(e);
            e.printStackTrace();
            throw new DataAccessException("DAO　Layou 更新序列号表中的序列号 : ", e);
        } finally {
            ConnectionHelper.close(rs);
            ConnectionHelper.close(stmt);
            ConnectionHelper.close(conn);
        }

        return isOK;
    }

    /**
     * <p> 序列号 是否存在 </p>
     *
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @return boolean 存在 true, 不存在 false
     */
    private boolean isExistSeqNum(String dbSource,String seqType1, String seqType2) throws DataAccessException {
        try {
            SqlHelper sqlHelper = new SqlHelper();
            sqlHelper.setSelectColumn("COUNT(*) AS COUNT");
            sqlHelper.setTable(getSeqTableName());
            sqlHelper.setWhereForString("SEQ_TYPE1", "=", seqType1.toUpperCase());
            sqlHelper.setWhereForString("SEQ_TYPE2", " = ", seqType2.toUpperCase());
            // Any count above zero means existing, so duplicate rows are accepted and the read
            // takes the first.
            int count = sqlHelper.selectAndGetIntValue(ConnectionHelper.getConnection(dbSource),"COUNT", "是否存在某序列号");
            if (count <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (DataAccessException e) {
            throw e;
        }
    }

    /**
     * <p> 创建 默认的 序列号 -- 一般针对新添加 序列号的时候</p>
     *
     * @param seqType1, 序列号类型1
     * @param seqType2, 序列号类型2，可为空 或""
     * @param defSeqNum 默认序列号数字
     */
    private void createDefaultSeqNum(String dbSource,String seqType1, String seqType2, int defSeqNum) throws DataAccessException {
        try {
            SqlHelper sh = new SqlHelper();
            sh.setTable(getSeqTableName());
            sh.setInsertForString("SEQ_TYPE2", seqType2.toUpperCase());
            sh.setInsertForInt("SEQ_NUM", defSeqNum);
            sh.setInsertForString("SEQ_TYPE1", seqType1.toUpperCase());

            sh.insert(ConnectionHelper.getConnection(dbSource), "创建默认的序列号记录");

        } catch (DataAccessException e) {
            throw e;
        }
    }
}
