/*
 * Holds the shared JDBC template and two timeout settings for backup operators. Subclasses send
 * their statements through connectTemplate and pass getTimeoutSeconds when they need an explicit
 * timeout. getObVersion asks the template for the version on every call and does not cache it.
 */
package com.veldevel.backup.core.obsdk;

import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

public abstract class AbstractBackupOperator implements IBackupTimeoutResolver {

    /**
     * Custom timeout period
     */
    private Long timeoutSeconds = 120L;

    /**
     * query operator timeout period set value, unit of second
     * <p>
     * Default is 20s
     */
    private Long queryTimeoutSeconds = 20L;

    protected final ObBackupJdbcTemplate connectTemplate;

    public AbstractBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
    }

    public String getObVersion() {
        return this.connectTemplate.getObVersion();
    }

    @Override
    public void setTimeoutSeconds(Long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public Long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public Long getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(Long queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }
}
