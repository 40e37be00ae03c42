/*
 * Unchecked exception tied to one error code; the message is built from the code and its text, and
 * the enum stays available through getErrorCode().
 */
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {

    private final DtxErrorCodeConstants errorCode;

    public KdtxException(DtxErrorCodeConstants errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public DtxErrorCodeConstants getErrorCode() {
        return errorCode;
    }
}
