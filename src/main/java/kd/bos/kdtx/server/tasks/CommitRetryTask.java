/*
 * Periodic job that finds commits that are stuck too long or have failed, and runs CommitTxAction
 * again for each. The select picks transactions in COMMITTING or COMMIT_FAILED whose last update
 * is older than the configured timeout and which are not yet registered for manual handling.
 * recordRetryInfo counts each attempt in the retry-stat table, inserting the row on the first
 * attempt and incrementing it afterwards. Once the stored commit count reaches the configured
 * maximum, doJob logs a warning and calls toManual instead of retrying.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;

/**
 * 提交超时或提交失败的事务重试提交, 超过最大次数后转人工处理并加入自动补偿
 */
public class CommitRetryTask extends StatusTemplate {

    public CommitRetryTask() {
        // The select embeds the timeout configured at construction, so a later config change takes
        // effect only in a new task.
        setSql();
        setLockKey("kdtx_task_commit_retry");
        setThreadName("kdtx-commit-retry");
    }

    @Override
    protected void setSql() {
        // 未登记人工处理(ftrigger_type 2)的提交中或提交失败事务
        selectSql = SQL_PREFIX + "(DATEADD(now(), -" + TransCoordinatorConfig.getTaskCommitTimeout() + ") > trs.fupdate_time) and trs.fstatus in ("
            + GlobalTxStatus.COMMITTING.getCode() + ", " + GlobalTxStatus.COMMIT_FAILED.getCode() + ")"
            + " and trs.fxid not in (select fxid from t_cbs_dtx_retry_stat where ftrigger_type = 2)";
    }

    @Override
    protected void recordRetryInfo(TxInfo txInfo) {
        Long retryStatId = ((TxInfoExtra) txInfo).getRetryStatId();
        if (retryStatId == null) {
            // First attempt: a new row with commit count 1, rollback count 0 and trigger type 3.
            String sql = "INSERT INTO t_cbs_dtx_retry_stat (fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fseq, fcreate_time, fupdate_time) "
                + "VALUES (?, ?, 3, 1, 0, -1, NOW(), NOW())";
            DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), txInfo.getFxid()});
        } else {
            String sql = "UPDATE t_cbs_dtx_retry_stat SET fcommit_retry_count = fcommit_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";
            DB.execute(DBRoute.base, sql, new Object[] {retryStatId});
        }
    }

    @Override
    protected void doJob(TxInfo txInfo) {
        // With a maximum of 3, counts 0 to 2 lead to a retry, and a count of 3 or more goes to
        // manual handling.
        if (((TxInfoExtra) txInfo).getCommitRetryCount() >= TransCoordinatorConfig.getTaskCommitRetryMax()) {
            warn(txInfo);
            toManual(txInfo.getFxid());
            return;
        }
        // Reuses or creates this thread's TcContext and marks it as a retry, so the action's state
        // lookup uses this xid.
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TcContext.get().setRetry(true);
        try {
            new CommitTxAction().handle();
        } catch (Exception e) {
            ExceptionLogger.error(CommitRetryTask.class, "KdtxMonitorLog commit retry err -- xid: " + txInfo.getFxid(), e);
        }
    }

    @Override
    protected void warn(TxInfo txInfo) {
        ExceptionLogger.warn(CommitRetryTask.class, "KdtxMonitorLog commit retried {} times, turn to manual -- xid: {}, scene: {}",
            TransCoordinatorConfig.getTaskCommitRetryMax(), txInfo.getFxid(), getSceneInfo(txInfo.getFxid()));
    }
}
