/*
 * Maps a stored status code to a new state object on every call. COMMITTED (4) and any other code
 * give null, which TxAction.getStateObject passes on, so callers of getStateObject can receive
 * null.
 */
package kd.bos.kdtx.server.factory;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;

public class StateFactory {

    /**
     * @return 状态码对应的状态对象, 其他状态为 null
     */
    public static BaseTcState getInstance(int code) {
        if (code == GlobalTxStatus.PREPARING.getCode()) {
            return new PreparingState();
        } else if (code == GlobalTxStatus.COMMITTING.getCode()) {
            return new CommittingState();
        } else if (code == GlobalTxStatus.COMMIT_FAILED.getCode()) {
            return new CommitFailedState();
        }
        return null;
    }
}
