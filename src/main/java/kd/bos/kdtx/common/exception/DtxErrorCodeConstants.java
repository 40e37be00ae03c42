/*
 * Error codes for the coordinator, each pairing a kdtx.NNNN code with an English message;
 * KdtxException joins them as "code: message", for example "kdtx.0001: generated xid is empty".
 */
package kd.bos.kdtx.common.exception;

/**
 * 分布式事务错误码
 */
public enum DtxErrorCodeConstants {

    XID_EMPTY("kdtx.0001", "generated xid is empty"),

    DTX_NEST_LEVEL_TOO_MUCH("kdtx.0002", "transaction nest level is too much"),

    BRANCH_ID_NOT_MATCH_TRANSACTION("kdtx.0003", "no transaction holds the parent branch id"),

    NOT_SUPPORT_NEST_TCC("kdtx.0004", "TCC transaction can not be nested");

    private final String code;

    private final String message;

    DtxErrorCodeConstants(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
