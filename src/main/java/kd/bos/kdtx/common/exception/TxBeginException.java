/*
 * Error-code exception for failures while beginning a global transaction.
 */
package kd.bos.kdtx.common.exception;

public class TxBeginException extends KdtxException {

    public TxBeginException(DtxErrorCodeConstants errorCode) {
        super(errorCode);
    }
}
