/*
 * Unchecked exception for branch registration failures, with an optional cause, so callers need
 * not declare it.
 */
package kd.bos.kdtx.common.exception;

public class BranchRegisterException extends RuntimeException {

    public BranchRegisterException(String message) {
        super(message);
    }

    public BranchRegisterException(String message, Throwable cause) {
        super(message, cause);
    }
}
