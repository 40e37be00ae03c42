/*
 * Checks CommitRetryTask on transactions that stuck backdates to COMMIT_FAILED an hour ago. One
 * test seeds a retry-stat row at the maximum count to see the task stop retrying that xid
 * automatically. The other overrides doJob to record which user the restored request context
 * carries for each transaction.
 */
package kd.bos.kdtx.server.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.server.KdtxTestSupport;
import kd.bos.kdtx.server.context.TcContext;

class CommitRetryTaskTest extends KdtxTestSupport {

    @Test
    void retriesStuckCommitAndTurnsToManualAtMaximum() throws Exception {
        redisUrl();
        String failed = stuck("retry-1");
        String atMax = stuck("retry-2");
        // Trigger type 3 rows hold the commit retry count; the test treats 5 as the maximum, so
        // atMax is not retried by the task itself.
        String sql = "INSERT INTO t_cbs_dtx_retry_stat (fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fseq) VALUES (?, ?, 3, ?, 0, -1)";
        DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), atMax, 5});
        System.setProperty("kdtx.homeless.task.delay", "1");
        try {
            new CommitRetryTask().run();
        } finally {
            System.clearProperty("kdtx.homeless.task.delay");
        }

        assertEquals(GlobalTxStatus.COMMITTED.getCode(), status(failed));
        // An ordinary retry commits and records one commit retry.
        assertEquals(1, row("SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 3", failed)
            .getInteger("fcommit_retry_count"));
        // At the maximum the status stays COMMIT_FAILED and a trigger type 2 row appears, yet the
        // transaction still commits later, so its status is polled.
        assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), status(atMax));
        assertNotNull(row("SELECT fid FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 2", atMax));
        awaitStatus(atMax, GlobalTxStatus.COMMITTED);
    }

    @Test
    void transactionWithoutStoredContextDoesNotKeepPreviousUser() throws Exception {
        redisUrl();
        String withUser = stuck("ctx-1");
        String withoutUser = stuck("ctx-2");
        // A null fcontext leaves no user to restore for the second transaction.
        DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fcontext = NULL WHERE fxid = ?", new Object[] {withoutUser});
        Map<String, String> users = new HashMap<>();
        new CommitRetryTask() {
            @Override
            protected void doJob(TxInfo txInfo) {
                // Records the user bound when doJob starts, before the commit itself runs.
                users.put(txInfo.getFxid(), RequestContext.get().getUserId());
                super.doJob(txInfo);
            }
        }.run();

        assertEquals("42", users.get(withUser));
        // No user for the second transaction shows the first one's context is replaced rather than
        // kept, and the commit still succeeds without it.
        assertNull(users.get(withoutUser));
        assertEquals(GlobalTxStatus.COMMITTED.getCode(), status(withoutUser));
    }

    /**
     * Begins a fresh transaction with one branch and backdates it to COMMIT_FAILED an hour ago,
     * the state the retry task picks up.
     */
    private static String stuck(String branchId) throws Exception {
        TcContext.set(null);
        String xid = begin("0");
        register(branchId);
        DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fupdate_time = DATEADD(HOUR, -1, NOW()) WHERE fxid = ?",
            new Object[] {GlobalTxStatus.COMMIT_FAILED.getCode(), xid});
        return xid;
    }
}
