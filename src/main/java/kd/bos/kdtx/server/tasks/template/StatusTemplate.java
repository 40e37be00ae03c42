/*
 * Base for tasks that scan transaction rows and act on each one. execute() runs selectSql and
 * copies every row into a TxInfoExtra. Only after the data set is closed does it handle each
 * transaction: recordRetryInfo first, then the xid and user go onto the request contexts, then
 * doJob. A failure is logged per transaction, and both contexts are cleared before the next one.
 * SQL_PREFIX ends in WHERE so a condition can be appended, and getSceneInfo and toManual are
 * helpers for subclasses.
 */
package kd.bos.kdtx.server.tasks.template;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public abstract class StatusTemplate extends LockTemplate {

    private static final Log logger = LogFactory.getLog(StatusTemplate.class);

    protected String selectSql = "";

    /**
     * This field is separate from LockTemplate's private lockKey. run() reads only that one, which
     * setLockKey sets.
     */
    protected String lockKey = "";

    private String lockId = "";

    public static final String PROJECT_NAME = "bos-kdtx-server";

    private static final CompensateStrategyScheduler compensateStrategyScheduler =  new CompensateStrategyScheduler();

    /**
     * Left-joins only retry-stat rows with trigger type 3, and ISNULL turns missing retry counts
     * into 0.
     */
    protected static final String SQL_PREFIX =
        "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, " +
        "trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, trs.fcontext as fcontext, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count" +
        ", ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count FROM t_cbs_dtx_transaction trs " +
        "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 WHERE ";
    private static final String SQL_SCENE_INFO="select ts.fphone,ts.fname,tc.froutekey,ts.fcode,tc.fmodel from t_cbs_dtx_transaction  tc left join t_cbs_dtx_tx_scenes  ts on tc.fscenes_tx_id=ts.fid where tc.fxid=?";
    private static final String SQL_TO_MANUAL="INSERT INTO t_cbs_dtx_RETRY_STAT( FID,FXID,FTRIGGER_TYPE,FCOMMIT_RETRY_COUNT,FROLLBACK_RETRY_COUNT,fseq,FCREATE_TIME,FUPDATE_TIME) VALUES(?,?,2,0,0,-1,NOW(),NOW())";


    @Override
    public void execute() {
        List<TxInfoExtra> txDOList = new ArrayList<>();
        // All rows are read into a list first, so the data set is closed before any job runs. A
        // read error ends this call with nothing processed.
        try(DataSet ds = DB.queryDataSet("StatusTemplate", DBRoute.base, selectSql, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                TxInfoExtra txInfo = new TxInfoExtra();
                txInfo.setFid(row.getLong("trs_fid"));
                txInfo.setFxid(row.getString("fxid"));
                txInfo.setFtenantId(row.getString("ftenant_id"));
                txInfo.setFaccountId(row.getLong("faccount_id"));
                txInfo.setFcreateTime(row.getDate("fcreate_time"));
                txInfo.setFupdateTime(row.getDate("fupdate_time"));
                txInfo.setRetryStatId(row.getLong("rs_fid"));
                txInfo.setCommitRetryCount(row.getInteger("commit_retry_count"));
                txInfo.setRollbackRetryCount(row.getInteger("rollback_retry_count"));
                txInfo.setFtxType(row.getInteger("ftx_type"));
                txInfo.setRouteKey(row.getString("froutekey"));
                txInfo.setSerializer(row.getString("fserializer"));
                txInfo.setTempContextInfo(convertContextInfo(row.getString("fcontext")));
                txDOList.add(txInfo);
            }

        } catch (Exception e) {
            ExceptionLogger.error(StatusTemplate.class, "SELECT t_cbs_dtx_transaction error", e);
            return;
        }
        txDOList.forEach(txDO -> {
            try {
                // recordRetryInfo runs before this transaction's xid and user are placed on the
                // contexts.
                this.recordRetryInfo(txDO);
                KdtxRequestContext.get().setXid(txDO.getFxid());
                setRequestContext(txDO.getTempContextInfo());
                this.doJob(txDO);

            } catch (Exception e) {
                ExceptionLogger.error(StatusTemplate.class, "execute job error.", e);
            }finally {
                // Clearing both contexts keeps one transaction's xid and state from carrying into
                // the next.
                KdtxRequestContext.set(null);
                TcContext.set(null);
            }
        });
    }

    protected abstract void setSql();

    protected abstract void recordRetryInfo(TxInfo txInfo);

    protected abstract void doJob(TxInfo txInfo);

    protected abstract void warn(TxInfo txInfo);


    // 查询事务对应的场景信息
    protected Map<String,String>  getSceneInfo(String xid) {
        Map<String,String> map =new HashMap<>();
        // Only the first row is read. The map is empty when no transaction has this xid, and the
        // scene values are null when the left join finds no scene.
        try (DataSet ds =DB.queryDataSet("StatusTemplate",DBRoute.base, SQL_SCENE_INFO,new Object[]{xid})) {
            if(ds !=null && ds.hasNext()){
                Row row = ds.next();
                map.put("phone",row.getString("fphone"));
                map.put("name",row.getString("fname"));
                map.put("routeKey",row.getString("froutekey"));
                map.put("txCode",row.getString("fcode"));
                map.put("model",row.getString("fmodel"));

            }
        }
        return map;
    }



    private TempContextInfo convertContextInfo(String contextStr) {
        // A null or empty context yields null, and setRequestContext then clears the user.
        if (StringUtils.isEmpty(contextStr)) {
            return null;
        }
        return JsonUtils.parseJson(contextStr, TempContextInfo.class);
    }

    protected void toManual(String xid) {
        // 登记人工处理的重试记录，并加入自动补偿
        Object[] params = new Object[] {ID.genLongId(), xid};
        // The row has trigger type 2, zero retry counts and fseq -1. With fseq -1 it does not
        // match HistoryCleaner's pending-retry check of fseq >= 0 and fstatus 0.
        DB.execute(DBRoute.base, SQL_TO_MANUAL, params);
        // Registration with the shared static scheduler follows the insert, so it is skipped when
        // the insert throws.
        compensateStrategyScheduler.joinAutoCompensate(xid);
    }

    private void setRequestContext(TempContextInfo tempContextInfo) {
        if (tempContextInfo == null) {
            // 无上下文的事务不沿用上一个事务的用户
            if (RequestContext.get() != null) {
                setUserId(null);
                RequestContext.get().setUserName(null);
            }
            return;
        }

        if (RequestContext.get() != null) {
            // The user id is written as text through reflection, and the name through the normal
            // setter.
            setUserId(String.valueOf(tempContextInfo.getUserId()));
            RequestContext.get().setUserName(tempContextInfo.getUserName());
        }
    }

    private static void setUserId(String newId) {
        try {
            RequestContext rc   = RequestContext.get();
            // getDeclaredField finds only fields declared by the runtime class itself, not
            // inherited ones. Any failure, including a missing current context, is logged at debug
            // and leaves the id unchanged.
            Field          f    = rc.getClass().getDeclaredField("userId");
            f.setAccessible(true);

            f.set(rc, newId);

        } catch (Exception e) {
            logger.debug("there was an error while setting user id",e);
        }
    }
}
