package kd.bos.kdtx.server.state;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;

/**
 * 全局事务状态操作, 作用于 TcContext 的当前事务
 */
public interface TcState {

    void saveTx();

    /**
     * @param secondStatus 为 null 时不修改
     * @return 事务原状态不是 status 且已更新时为 true
     */
    boolean updateTx(GlobalTxStatus status, LocalTxLogStatus secondStatus);

    /**
     * 提交当前事务的全部分支
     *
     * @param paras 提交参数, 协调者提交时为 null
     */
    void commit(Object paras);

    void deleteBusinessInfo();
}
