/*
 * Exercises beginning a global transaction and registering branches, checking the rows written to
 * the transaction, branch and business tables and the thread's request context. Each test starts
 * with begin(type), which the assertions show stores a PREPARING row and pushes its xid, then
 * register(branchId) adds a branch under it. Nested begins need that order (begin, register the
 * parent branch, then begin again under that branch).
 */
package kd.bos.kdtx.server.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.server.KdtxTestSupport;
import kd.bos.kdtx.server.context.TcContext;

class BeginAndRegisterTest extends KdtxTestSupport {

    @Test
    void beginSavesPreparingTransactionAndFillsRequestContext() throws Exception {
        String xid = begin("0");
        Row tx = row("SELECT * FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
        assertEquals(GlobalTxStatus.PREPARING.getCode(), tx.getInteger("fstatus"));
        assertEquals(0, tx.getInteger("ftx_type"));
        assertEquals("route1", tx.getString("froutekey"));
        assertEquals("tenant1", tx.getString("ftenant_id"));
        assertEquals(1001L, tx.getLong("faccount_id"));
        // The stored context is the request user as JSON; CommitRetryTaskTest expects this user id
        // back when a retry runs.
        assertEquals("{\"userId\":\"42\",\"userName\":\"alice\"}", tx.getString("fcontext"));
        assertEquals(xid, KdtxRequestContext.get().getXid());
        assertEquals(0, KdtxRequestContext.get().getDtxType());
        // The new xid is on top of the xid stack, where nested begins push above it.
        assertEquals(xid, KdtxRequestContext.get().getXidStack().peek());
    }

    @Test
    void nestedBeginSavesParentXid() throws Exception {
        String parentXid = begin("0");
        register("parent-branch");
        // The parent branch must already be registered, since the nested transaction finds its
        // parent xid through that branch id.
        String xid = beginNested("0", "parent-branch");
        assertEquals(parentXid, row("SELECT fparent_xid FROM t_cbs_dtx_transaction WHERE fxid = ?", xid).getString("fparent_xid"));
        // Both the outer and the nested xid are on the stack, the outer one below.
        assertEquals(2, KdtxRequestContext.get().getXidStack().size());
    }

    @Test
    void nestedBeginIsRefusedBeyondMaxLevelForUnknownParentAndWithTcc() throws Exception {
        begin("1");
        register("tcc-branch");
        // With max level 1, one nesting level is already too many, so this refusal reports the
        // level code even though the parent is a TCC branch; the level check comes first. The
        // property is cleared in finally so later checks see the default.
        System.setProperty("kdtx.ec.nest.max_level", "1");
        try {
            assertRefused(DtxErrorCodeConstants.DTX_NEST_LEVEL_TOO_MUCH, "tcc-branch");
        } finally {
            System.clearProperty("kdtx.ec.nest.max_level");
        }
        // A branch id that was never registered cannot be matched to a transaction.
        assertRefused(DtxErrorCodeConstants.BRANCH_ID_NOT_MATCH_TRANSACTION, "no-such-branch");
        // Under the default level the same branch of the type "1" transaction is refused as TCC
        // nesting.
        assertRefused(DtxErrorCodeConstants.NOT_SUPPORT_NEST_TCC, "tcc-branch");
    }

    @Test
    void registerSavesBranchAndBusinessData() throws Exception {
        String xid = begin("0");
        register("b1");
        Row branch = row("SELECT * FROM t_cbs_dtx_branch WHERE fbranch_id = ?", "b1");
        assertEquals(xid, branch.getString("fxid"));
        assertEquals(0, branch.getInteger("ftx_type"));
        assertEquals("res1", branch.getString("fresource"));
        assertEquals(12L, branch.getLong("fseq"));
        // A missing business id is stored as an empty string, not null.
        assertEquals("", branch.getString("fbiz_id"));
        assertEquals("1.2", branch.getString("fcascade_seq"));
        assertEquals("b0", branch.getString("fparent_branch_id"));
        assertEquals(3, branch.getInteger("flocal_status"));
        // Business parameters are kept twice per branch, as text in fparas and as raw bytes in
        // fparas_bytes.
        assertEquals("{\"amount\":10}", row("SELECT fparas FROM t_cbs_dtx_business WHERE fbranch_id = ?", "b1").getString("fparas"));
        assertArrayEquals(new byte[] {1, 2}, DB.query(DBRoute.base, "SELECT fparas_bytes FROM t_cbs_dtx_business WHERE fbranch_id = ?",
            new Object[] {"b1"}, rs -> rs.next() ? rs.getBytes(1) : null));
    }

    @Test
    void registerWithoutBranchIdIsRefused() throws Exception {
        String xid = begin("0");
        // A null branch id is refused, and no branch row may be left for the transaction.
        assertThrows(BranchRegisterException.class, () -> register(null));
        assertNull(row("SELECT fid FROM t_cbs_dtx_branch WHERE fxid = ?", xid));
    }

    /**
     * Clears the TcContext so begin starts a new transaction context, while the KdtxRequestContext
     * keeps the outer xid stack and carries the parent branch id.
     */
    private static String beginNested(String txType, String parentBranchId) throws Exception {
        TcContext.set(null);
        KdtxRequestContext.get().setBranchId(parentBranchId);
        return begin(txType);
    }

    /**
     * A refused nested begin must also leave the TcContext without a current xid.
     */
    private static void assertRefused(DtxErrorCodeConstants errorCode, String parentBranchId) {
        TxBeginException e = assertThrows(TxBeginException.class, () -> beginNested("0", parentBranchId));
        assertEquals(errorCode, e.getErrorCode());
        assertNull(TcContext.get().getXid());
    }
}
