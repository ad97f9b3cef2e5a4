/*
 * Log backup task states, each with one logical and one physical status string. fromValue resolves
 * either spelling, and the static helpers apply a predicate directly to a raw string. PREPARING
 * and BEGINNING are treated as one beginning phase when reporting names and building physical
 * value lists.
 */
package com.veldevel.backup.core.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum LogBackupTaskStatus {
    PREPARING("preparing", "prepare"),
    BEGINNING("beginning", "beginning"),
    RUNNING("running", "doing"),
    SUSPENDING("suspending", "suspending"),
    SUSPEND("suspend", "suspend"),
    STOPPING("stopping", "stopping"),
    STOPPED("stopped", "stop"),
    FAILED("failed", "failed"),
    INTERRUPTED("interrupted", "interrupted"),
    UNKNOWN("unknown", "unknown");

    private final String logicalValue;

    private final String physicalValue;

    LogBackupTaskStatus(String logicalValue, String physicalValue) {
        this.logicalValue = logicalValue;
        this.physicalValue = physicalValue;
    }

    /**
     * Both strings are compared without regard to case, in declaration order. So doing maps to
     * RUNNING and prepare maps to PREPARING, and anything else, null included, gives UNKNOWN.
     */
    public static LogBackupTaskStatus fromValue(String value) {
        for (LogBackupTaskStatus b : LogBackupTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.getLogicalValue(), value)) {
                return b;
            }
            if (StringUtils.equalsIgnoreCase(b.getPhysicalValue(), value)) {
                return b;
            }
        }
        return UNKNOWN;
    }

    public static boolean isNotStopped(String value) {
        return fromValue(value).isNotStopped();
    }

    public static boolean isRunning(String value) {
        return fromValue(value).isRunning();
    }

    public static boolean isStopped(String value) {
        return fromValue(value).isStopped();
    }

    public boolean isBeginning() {
        return this == PREPARING || this == BEGINNING;
    }

    public boolean isRunning() {
        return this == LogBackupTaskStatus.RUNNING;
    }

    public boolean isStopped() {
        return this == LogBackupTaskStatus.STOPPED;
    }

    public boolean isSuspend() {
        return this == SUSPEND;
    }

    /**
     * Counts the active phases plus STOPPING. SUSPENDING, SUSPEND, STOPPED, FAILED, INTERRUPTED
     * and UNKNOWN are not counted.
     */
    public boolean isNotStopped() {
        return this == LogBackupTaskStatus.RUNNING || this == LogBackupTaskStatus.BEGINNING
                || this == LogBackupTaskStatus.PREPARING || this == STOPPING;
    }

    /**
     * Reports PREPARING under BEGINNING's name so that both show as one phase.
     */
    public String getEnumName() {
        if (isBeginning()) {
            return BEGINNING.name();
        }
        return name();
    }

    /**
     * For the beginning phase, returns both physical strings, prepare and beginning, so a query
     * can match either one. Every other state gives its single physical string.
     */
    public List<String> getPhysicalValueList() {
        if (isBeginning()) {
            return Arrays.asList(PREPARING.getPhysicalValue(), BEGINNING.getPhysicalValue());
        }
        return Collections.singletonList(getPhysicalValue());
    }

    public String getLogicalValue() {
        return logicalValue;
    }

    public String getPhysicalValue() {
        return physicalValue;
    }
}
