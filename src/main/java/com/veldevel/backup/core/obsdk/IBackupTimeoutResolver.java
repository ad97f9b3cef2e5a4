package com.veldevel.backup.core.obsdk;

/**
 * Lets callers change the timeout, in seconds, used for long-running statements.
 */
public interface IBackupTimeoutResolver {

    /**
     * Setup timeout seconds
     *
     * @param timeoutSeconds timeout seconds
     */
    void setTimeoutSeconds(Long timeoutSeconds);
}
