/*
 * Numeric codes for distributed transaction types; TCC is stored as 1.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务类型, 存于 t_cbs_dtx_transaction.ftx_type
 */
public enum DtxType {

    TCC(1);

    private final int code;

    DtxType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
