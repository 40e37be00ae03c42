/*
 * Drives CommitTxAction through its commit paths on a newly begun transaction with one registered
 * branch: synchronous, asynchronous on both thread pool settings, MQ mode, failure then retry, and
 * automatic compensation. Flags set on the thread's TcContext between begin and handle choose the
 * path. The assertions read the transaction, branch, business and log tables and expect the xid
 * popped from the request context.
 */
package kd.bos.kdtx.server.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.KdtxTestSupport;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;

class CommitTxActionTest extends KdtxTestSupport {

    @Test
    void synchronousCommit() throws Exception {
        String xid = begin("0");
        register("commit-b1");
        new CommitTxAction().handle();
        // A committed transaction ends COMMITTED with second status PUBLISHED, its branch
        // COMMITTED, its business rows removed and a log row marking the commit.
        Row tx = row("SELECT fstatus, fsecondstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
        assertEquals(GlobalTxStatus.COMMITTED.getCode(), tx.getInteger("fstatus"));
        assertEquals(LocalTxLogStatus.PUBLISHED.getCode(), tx.getInteger("fsecondstatus"));
        assertEquals(GlobalTxStatus.COMMITTED.getCode(), row("SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ?", xid).getInteger("fstatus"));
        assertNull(row("SELECT fid FROM t_cbs_dtx_business WHERE fxid = ?", xid));
        assertTrue(row("SELECT fcommit FROM t_cbs_dtx_logs WHERE fxid = ?", xid).getString("fcommit").equalsIgnoreCase("true"));
        // The commit pops its xid, leaving an empty stack and no current xid.
        assertTrue(KdtxRequestContext.get().getXidStack().isEmpty());
        assertNull(KdtxRequestContext.get().getXid());
    }

    @Test
    void asynchronousCommitOnStandardPoolAndOnContextCopyingService() throws Exception {
        // Both values of kdtx.commit.threadpool.isStandard are tried, and the property is cleared
        // after each pass.
        for (String standard : new String[] {"true", "false"}) {
            System.setProperty("kdtx.commit.threadpool.isStandard", standard);
            try {
                // Clears the TcContext left by the previous pass so this begin starts afresh.
                TcContext.set(null);
                String xid = begin("0");
                register("async-" + standard);
                TcContext.get().setAsyncCommit(true);
                new CommitTxAction().handle();
                // handle may return before the commit finishes, so the status is polled; the xid
                // is still gone from the calling thread's stack.
                awaitStatus(xid, GlobalTxStatus.COMMITTED);
                assertTrue(KdtxRequestContext.get().getXidStack().isEmpty());
            } finally {
                System.clearProperty("kdtx.commit.threadpool.isStandard");
            }
        }
    }

    @Test
    void mqModeLeavesCommittingAndPlainSecondCommitDoesNothing() throws Exception {
        String xid = begin("0");
        register("mq-b1");
        // In MQ mode the commit stops at COMMITTING without committing the branch; the second,
        // plain handle changes nothing, so the transaction stays COMMITTING and the branch
        // PREPARING.
        TcContext.get().setRunMqModel(true);
        new CommitTxAction().handle();
        TcContext.get().setRunMqModel(false);
        new CommitTxAction().handle();
        assertEquals(GlobalTxStatus.COMMITTING.getCode(), status(xid));
        assertEquals(GlobalTxStatus.PREPARING.getCode(), row("SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ?", xid).getInteger("fstatus"));
    }

    @Test
    void failedCommitLeavesCommitFailedAndRetryCommits() throws Exception {
        String xid = begin("0");
        register("fail-b1");
        // A NOCHECK constraint that no row can meet makes every new log insert fail, so the commit
        // throws; it is dropped in finally so the retry can write its log.
        DB.execute(DBRoute.base, "ALTER TABLE t_cbs_dtx_logs ADD CONSTRAINT logs_off CHECK (fid < 0) NOCHECK", null);
        try {
            assertThrows(TxCommitFailException.class, () -> new CommitTxAction().handle());
        } finally {
            DB.execute(DBRoute.base, "ALTER TABLE t_cbs_dtx_logs DROP CONSTRAINT logs_off", null);
        }
        assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), status(xid));
        // The retry flag lets the same transaction, now COMMIT_FAILED, be committed again.
        TcContext.get().setRetry(true);
        new CommitTxAction().handle();
        assertEquals(GlobalTxStatus.COMMITTED.getCode(), status(xid));
    }

    @Test
    void autoCompensationCommitsAndThenLeaves() throws Exception {
        String xid = begin("0");
        register("comp-b1");
        // A delay of 1 makes the scheduled compensation run soon; the property is only needed
        // while joinAutoCompensate reads it.
        System.setProperty("kdtx.homeless.task.delay", "1");
        try {
            new CompensateStrategyScheduler().joinAutoCompensate(xid);
        } finally {
            System.clearProperty("kdtx.homeless.task.delay");
        }
        awaitStatus(xid, GlobalTxStatus.COMMITTED);
        // The transaction is forced back to COMMIT_FAILED after the first compensation; still
        // finding it so after 2.5 seconds shows the scheduler does not compensate it again.
        DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fstatus = ? WHERE fxid = ?", new Object[] {GlobalTxStatus.COMMIT_FAILED.getCode(), xid});
        Thread.sleep(2500);
        assertEquals(GlobalTxStatus.COMMIT_FAILED.getCode(), status(xid));
    }
}
