/*
 * Shared SQL for every state object: creating the transaction row, moving its status, registering
 * a branch with its business parameters, marking branches committed and deleting the parameters.
 * Each method reads the xid and other inputs from the current thread's TcContext, and saveTx also
 * needs a RequestContext, so both must be set on the calling thread. The subclasses add no
 * behaviour, so the state object that StateFactory chooses differs only in its type.
 */
package kd.bos.kdtx.server.state;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;

/**
 * 全局事务及其分支的数据库操作
 */
public abstract class BaseTcState implements TcState {

    /**
     * Branch type written by registerBranch; unlike saveTx, which takes the type from TcContext,
     * it must be set through setTxType first or null is stored.
     */
    private String txType;

    public void setTxType(String txType) {
        this.txType = txType;
    }

    @Override
    public void saveTx() {
        TcContext tc = TcContext.get();
        RequestContext rc = RequestContext.get();
        TempContextInfo contextInfo = new TempContextInfo();
        contextInfo.setUserId(rc.getUserId());
        contextInfo.setUserName(rc.getUserName());
        String sql = "INSERT INTO t_cbs_dtx_transaction (fid, fxid, ftx_type, fstatus, fparent_xid, froutekey, ftenant_id, faccount_id, fcontext, fcreate_time, fupdate_time) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())";
        // A new transaction always starts as PREPARING (1); the user is kept as JSON, for example
        // {"userId":"1","userName":"demo"}.
        DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), tc.getXid(), tc.getTxType(), GlobalTxStatus.PREPARING.getCode(),
            tc.getParentXid(), tc.getRouteKey(), rc.getTenantId(), rc.getAccountId(), JsonUtils.toJson(contextInfo)});
    }

    @Override
    public boolean updateTx(GlobalTxStatus status, LocalTxLogStatus secondStatus) {
        // The fstatus <> ? guard skips a row already at the target status, and COALESCE keeps the
        // old secondary status when null is passed. With COMMITTING (2), a row at 1 moves to 2,
        // while a row already at 2 is not matched.
        String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, fsecondstatus = COALESCE(?, fsecondstatus), fupdate_time = NOW() "
            + "WHERE fxid = ? AND fstatus <> ?";
        return DB.execute(DBRoute.base, sql, new Object[] {status.getCode(), secondStatus == null ? null : secondStatus.getCode(),
            TcContext.get().getXid(), status.getCode()});
    }

    public void registerBranch() {
        TcContext tc = TcContext.get();
        // Writes two rows: the branch, starting at PREPARING, and its business parameters in text
        // and byte form; both are keyed by xid and branch id.
        String sql = "INSERT INTO t_cbs_dtx_branch (fid, fxid, fbranch_id, ftx_type, fresource, fseq, fbiz_id, fcascade_seq, fparent_branch_id, "
            + "flocal_status, fstatus, fcreate_time, fupdate_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())";
        DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), tc.getXid(), tc.getBranchId(), txType, tc.getResource(),
            tc.getContextBranchSeq(), tc.getBizId(), tc.getCascadeSeq(), tc.getParentBranchId(), tc.getLocalStatus(),
            GlobalTxStatus.PREPARING.getCode()});
        sql = "INSERT INTO t_cbs_dtx_business (fid, fxid, fbranch_id, fparas, fparas_bytes) VALUES (?, ?, ?, ?, ?)";
        DB.execute(DBRoute.base, sql, new Object[] {ID.genLongId(), tc.getXid(), tc.getBranchId(), tc.getParas(), tc.getParasBytes()});
    }

    @Override
    public void commit(Object paras) {
        // Marks every branch of the xid as COMMITTED (4) in one statement; the transaction row
        // itself is left unchanged.
        String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?, fupdate_time = NOW() WHERE fxid = ?";
        DB.execute(DBRoute.base, sql, new Object[] {GlobalTxStatus.COMMITTED.getCode(), TcContext.get().getXid()});
    }

    @Override
    public void deleteBusinessInfo() {
        // Removes the parameter rows of every branch of the xid; the branch and transaction rows
        // stay.
        DB.execute(DBRoute.base, "DELETE FROM t_cbs_dtx_business WHERE fxid = ?", new Object[] {TcContext.get().getXid()});
    }
}
