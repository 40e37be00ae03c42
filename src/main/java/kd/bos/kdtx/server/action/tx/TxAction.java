/*
 * Contract for global transaction actions, with defaults that look up the stored state of the
 * current thread's xid and how deeply transactions are nested on this thread.
 */
package kd.bos.kdtx.server.action.tx;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.NotFoundState;

/**
 * 全局事务操作
 */
public interface TxAction {

    void handle(Object... paras) throws Exception;

    /**
     * 当前事务的状态对象; 无事务记录时为 NotFoundState, 无对应状态对象时为 null
     */
    default TcState getStateObject() {
        String sql = "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?";
        // A missing row yields NotFoundState; a present row goes through StateFactory, which
        // returns null for COMMITTED and for unknown codes.
        return DB.query(DBRoute.base, sql, new Object[] {TcContext.get().getXid()},
            rs -> rs.next() ? StateFactory.getInstance(rs.getInt(1)) : new NotFoundState());
    }

    /**
     * 当前线程事务嵌套层数
     */
    default int getNestTxSize() {
        return KdtxRequestContext.get().getXidStack().size();
    }
}
