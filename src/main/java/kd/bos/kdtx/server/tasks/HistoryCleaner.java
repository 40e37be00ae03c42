/*
 * Deletes finished distributed-transaction records older than a configured number of days,
 * together with their rows in the branch, log, retry, section and business tables and in the
 * transaction's route database. The scheduled clean() counts matching transactions and reads them
 * in batches of up to LIMIT. It groups each batch's xids by route key and hands every group to a
 * callback that runs the deletes. cleanSimpleECHistory deletes one transaction at once when it
 * meets the type-2 conditions, without the age check.
 */
package kd.bos.kdtx.server.tasks;

import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 事务信息表按照时间清理策略
 */
public class HistoryCleaner {

    /**
     * At most this many xids are read per pass, which also caps the number of placeholders in each
     * IN list.
     */
    private static final long LIMIT = 1000;

    private static final Log logger = LogFactory.getLog(HistoryCleaner.class);

    public void clean() throws Exception {
        // The transaction rows are deleted first, and the other tables follow only when that
        // delete returns true. An exception from a basedata delete is not caught here and
        // propagates out of clean().
        clean((routeKey, expiredList) -> {
            if (expiredList != null && expiredList.length > 0) {
                String deleteSql = "DELETE FROM t_cbs_dtx_transaction WHERE fxid IN (%s)";
                boolean ret = deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                if (ret) {
                    deleteSql = "DELETE FROM t_cbs_dtx_branch WHERE fxid IN (%s)";
                    deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                    deleteSql = "DELETE FROM t_cbs_dtx_logs WHERE fxid IN (%s)";
                    deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                    // 删除重试统计
                    deleteSql = "DELETE FROM t_cbs_dtx_retry_stat WHERE fxid IN (%s)";
                    deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                    // 按段保存业务数据
                    deleteSql = "DELETE FROM t_cbs_dtx_tcc_section WHERE fxid IN (%s)";
                    deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                    deleteSql = "DELETE FROM t_cbs_dtx_business WHERE fxid IN (%s)";
                    deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
                    //客户路由库数据清理
                    deleteSql = "DELETE FROM t_dtx_local_tx_log WHERE fxid IN (%s)";
                    // The route database is cleaned only when the group has a non-empty route key.
                    // Errors there are only warned, so the remaining groups still run.
                    if (StringUtils.isNotEmpty(routeKey)) {
                        try {
                            deleteExpiredData(expiredList,deleteSql,DBRoute.of(routeKey));
                        }
                        catch(Exception e){
                            logger.warn(e);
                        }
                    }

                    deleteSql = "DELETE FROM t_dtx_local_tcc WHERE fxid IN (%s)";
                    if (StringUtils.isNotEmpty(routeKey)) {
                        try {
                            // The table is probed first, so a route database without
                            // t_dtx_local_tcc skips this delete instead of failing it.
                            boolean exists = DB.exitsTable(DBRoute.of(routeKey), "t_dtx_local_tcc");
                            if (exists) {
                                deleteExpiredData(expiredList,deleteSql,DBRoute.of(routeKey));
                            }
                        }
                        catch(Exception e){
                            logger.warn(e);
                        }
                    }

                }

            }
        });
    }

    /**
     * Builds the count and paged select for the expired, final transactions and passes them on
     * with the callback.
     */
    private void clean(BiConsumer<String, Object[]> cleaner) {
        // 构建删除的最终确定的事务的where语句
        String whereSql = "WHERE (DATEADD(now(), -" + this.getExpiredSeconds()
            + ") > ts.fupdate_time) and((ts.fstatus in (4, 5, 8) and ts.ftx_type != 2)"
            + " or (ts.ftx_type = 2 and fsecondstatus in(2,5) and " +
            " ts.fxid not in (select rs.fxid from t_cbs_dtx_retry_stat  rs where rs.fseq>=0 and rs.fstatus=0)))";
        // Matches rows whose update time is older than the expiry window and that are either not
        // type 2 with status 4, 5 or 8, or type 2 with second status 2 or 5 and no retry-stat row
        // having fseq >= 0 and fstatus 0.
        String countSql = "SELECT count(ts.fid) FROM t_cbs_dtx_transaction ts " + whereSql;
        // Rows are ordered by update time, so each pass reads the oldest remaining matches.
        String selectSql = "SELECT TOP " + LIMIT + ", %d ts.fxid ,ts.froutekey FROM t_cbs_dtx_transaction ts " + whereSql
            + "ORDER BY fupdate_time";
        this.clean(countSql, selectSql, cleaner);
    }

    private void clean(String countSql, String selectSql, BiConsumer<String, Object[]> cleaner) {
        // The count is taken once. No row counts as zero and ends the run.
        long count = DB.query(DBRoute.base, countSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    return 0L;
                }
            }
        });

        if (count == 0) {
            return;
        }

        // Ceiling division: 2500 matches give 2499 / 1000 + 1 = 3 passes, and exactly 1000 give 1.
        long totalPage = (count - 1) / LIMIT + 1;

        for (long curPage = 1; curPage <= totalPage; curPage += 1) {
            // 构造固定删除的xid，防止sql参数过多
            String exeSql = String.format(selectSql, 0);
            Map<String, List<String>> transactionInfo = new HashMap<>();
            try (DataSet ds = DB.queryDataSet("HistoryCleaner", DBRoute.base, exeSql, null)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    String routeKey = row.getString("froutekey");
                    transactionInfo.computeIfAbsent(routeKey, key -> new ArrayList<>()).add(row.getString("fxid"));
                }
            }
            catch (Exception e) {
                ExceptionLogger.error(HistoryCleaner.class,"SELECT t_cbs_dtx_transaction error. loop continue", e);
                // A failed read skips only this pass, and the loop goes on to the remaining
                // passes.
                continue;
            }

            if (transactionInfo.size() != 0) {
                for (String routeKey : transactionInfo.keySet()) {
                    cleaner.accept(routeKey, transactionInfo.get(routeKey).toArray());
                }
            }
        }
    }

    // 根据传入的个数返回对应sql参数的占位符
    private String constructPlaceHolder(int len) {
        // Joins len question marks with commas: 3 gives "?,?,?".
        List<String> placeHolders = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            placeHolders.add("?");
        }
        return Joiner.on(",").join(placeHolders);
    }

    // 根据传入参数及占位符个数删除对应数据
    private boolean deleteExpiredData(Object[] expiredList, String deleteSql, DBRoute dbRoute) {
        // Puts one placeholder per xid into the %s and binds the xids in order on the given route.
        // It returns true whenever execute does not throw.
        String exeSql = String.format(deleteSql, this.constructPlaceHolder(expiredList.length));
        DB.execute(dbRoute, exeSql, expiredList);
        return true;
    }

    // 历史数据过期天数配置
    private long getExpiredSeconds() {
        // Configured days times 86400: 7 days give 604800 seconds for the DATEADD in the where
        // clause.
        return TransCoordinatorConfig.getTaskClearExpiredTime() * TimeUnit.DAYS.toSeconds(1);
    }

    /**
     * 清理简单2.0模式下， 最终确定 ，无待处理定时任务的事务信息
     * @param xid
     */
    public static void cleanSimpleECHistory(String xid) {
        // Uses the same type-2 conditions as the batch query, but for one xid and with no age
        // check. It yields that row's route key.
        String needDeleteSql="SELECT ts.froutekey FROM t_cbs_dtx_transaction ts where " +
                "ts.fxid=? and ts.ftx_type =2 and ts.fsecondstatus in(2,5) and " +
                " ts.fxid not in (select rs.fxid from t_cbs_dtx_retry_stat  rs where rs.fseq>=0  and rs.fstatus=0)";
        String routeKey=DB.query(DBRoute.basedata, needDeleteSql, new Object[]{xid}, rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        // When no row matches, or its route key is null, nothing is deleted.
        if (routeKey!=null){
            clean(routeKey,xid);
        }
    }

    /**
     * The transaction row goes first, and the dependent rows are deleted only when that DB.execute
     * returns true. Unlike the batch path, this one has no empty-route-key check and does not
     * touch t_dtx_local_tcc.
     */
    private static void clean(String routeKey,String xid){
        String deleteSql ="DELETE FROM t_cbs_dtx_transaction WHERE fxid =?";
        boolean ret = DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
        if (ret) {
            deleteSql = "DELETE FROM t_dtx_local_tx_log WHERE fxid = ?";
            // As in the batch path, an error from the route database is only warned, so the
            // remaining basedata deletes still run.
            try {
                DB.execute(DBRoute.of(routeKey), deleteSql, new Object[]{xid});
            } catch (Exception e) {
                logger.warn(e);
            }
            deleteSql = "DELETE FROM t_cbs_dtx_branch WHERE fxid = ?";
            DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
            deleteSql = "DELETE FROM t_cbs_dtx_logs WHERE fxid = ?";
            DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
            // 删除重试统计
            deleteSql = "DELETE FROM t_cbs_dtx_retry_stat WHERE fxid = ?";
            DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
            // 按段保存业务数据
            deleteSql = "DELETE FROM t_cbs_dtx_tcc_section WHERE fxid = ?";
            DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
            deleteSql = "DELETE FROM t_cbs_dtx_business WHERE fxid= ?";
            DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
        }
    }
}
