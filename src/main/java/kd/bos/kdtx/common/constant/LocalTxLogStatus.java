/*
 * Secondary status codes; BaseTcState.updateTx writes PUBLISHED as 2 when it is passed in.
 */
package kd.bos.kdtx.common.constant;

/**
 * 事务消息状态, 存于 t_cbs_dtx_transaction.fsecondstatus
 */
public enum LocalTxLogStatus {

    PUBLISHED(2);

    private final int code;

    LocalTxLogStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
