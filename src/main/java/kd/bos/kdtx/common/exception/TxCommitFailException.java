/*
 * Unchecked wrapper that carries the cause of a failed commit.
 */
package kd.bos.kdtx.common.exception;

public class TxCommitFailException extends RuntimeException {

    public TxCommitFailException(Throwable cause) {
        super(cause);
    }
}
