/*
 * Data backup task states, each with one status string for logical backups and another for
 * physical ones. fromValue accepts either spelling, and the predicates group the states into
 * running, finished, failed and canceled.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum DataBackupTaskStatus {
    /**
     * 逻辑
     * 物理
     */
    BEGINNING("beginning", "beginning"),
    INITIALIZING("initing", "init"),
    DOING("doing", "running"),
    DONE("done", "completed"),
    FAILED("failed", "failed"),
    CANCELING("canceling", "canceling"),
    CANCELED("canceled", "canceled"),
    UNKNOWN("unknown", "unknown");

    private final String logicalValue;

    private final String physicalValue;

    DataBackupTaskStatus(String logicalValue, String physicalValue) {
        this.logicalValue = logicalValue;
        this.physicalValue = physicalValue;
    }

    /**
     * Checks both strings of each constant without regard to case, in declaration order. For
     * example, running and doing both give DOING, and unmatched or null input gives UNKNOWN.
     */
    public static DataBackupTaskStatus fromValue(String value) {
        for (DataBackupTaskStatus b: DataBackupTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.getLogicalValue(), value)) {
                return b;
            }
            if (StringUtils.equalsIgnoreCase(b.getPhysicalValue(), value)) {
                return b;
            }
        }
        return UNKNOWN;
    }

    public boolean isDoing() {
        return this == DataBackupTaskStatus.DOING;
    }

    /**
     * Running covers the three states before completion but not CANCELING.
     */
    public boolean isRunning() {
        return this == DataBackupTaskStatus.BEGINNING || this == DataBackupTaskStatus.DOING
                || this == DataBackupTaskStatus.INITIALIZING;
    }

    public boolean isSuccessful() {
        return this == DataBackupTaskStatus.DONE;
    }

    /**
     * Finished means a terminal state: DONE, FAILED or CANCELED. CANCELING is not finished yet,
     * though isCanceled counts it.
     */
    public boolean isFinished() {
        return this == DataBackupTaskStatus.DONE || this == DataBackupTaskStatus.FAILED
                || this == DataBackupTaskStatus.CANCELED;
    }

    public boolean isFailed() {
        return this == DataBackupTaskStatus.FAILED;
    }

    public boolean isCanceled() {
        return this == DataBackupTaskStatus.CANCELING || this == DataBackupTaskStatus.CANCELED;
    }

    public String getLogicalValue() {
        return logicalValue;
    }

    public String getPhysicalValue() {
        return physicalValue;
    }
}
