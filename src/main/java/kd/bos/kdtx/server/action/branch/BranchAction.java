/*
 * Branch-level action contract; getTxType reads the current thread's TcContext, which must be set
 * before it is called.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.context.TcContext;

/**
 * 分支事务操作
 */
public interface BranchAction {

    void handle(BranchActionParam branchActionParam) throws Exception;

    default String getTxType() {
        return TcContext.get().getTxType();
    }
}
