/*
 * Unchecked exception carrying an ErrorCode and an optional cause; no message is passed up, so
 * getMessage returns null and getCause returns only the field set here.
 */
package com.veldevel.backup.core.exception;

public class BaseException extends RuntimeException {

    private ErrorCode errorCode;

    private Throwable cause;

    public BaseException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public BaseException(ErrorCode errorCode, Throwable cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
