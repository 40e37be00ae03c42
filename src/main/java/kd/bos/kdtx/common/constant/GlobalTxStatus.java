/*
 * Codes 1 to 4 run from preparing through committing and commit failure to committed; the shown
 * code compares getCode() values, not ordinals.
 */
package kd.bos.kdtx.common.constant;

/**
 * 全局事务状态, 存于 t_cbs_dtx_transaction.fstatus
 */
public enum GlobalTxStatus {

    PREPARING(1),

    COMMITTING(2),

    COMMIT_FAILED(3),

    COMMITTED(4);

    private final int code;

    GlobalTxStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
