package com.veldevel.backup.core.exception;

/**
 * An error of the backup core: a numeric code and the message key it is shown by.
 */
public interface ErrorCode {

    int getCode();

    String getKey();
}
