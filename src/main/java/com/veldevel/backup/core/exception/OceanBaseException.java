package com.veldevel.backup.core.exception;

/**
 * Unchecked error raised by a statement the OB server refused. It carries the server's error code,
 * e.g. 4147 for an invalid config value.
 */
public class OceanBaseException extends RuntimeException {

    private final int errorCode;

    public OceanBaseException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
