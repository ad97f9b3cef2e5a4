/*
 * Log piece file states, parsed from the constant names without regard to case. isAvailable is
 * true only for AVAILABLE.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum LogPieceFileStatus {
    AVAILABLE,
    COPYING,
    INCOMPELTE,
    DELETING,
    EXPIRED,
    BROKEN,
    DELETED,
    UNKNOWN;

    public static LogPieceFileStatus fromName(String name) {
        for (LogPieceFileStatus b : LogPieceFileStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.name(), name)) {
                return b;
            }
        }
        // An unmatched or null name gives UNKNOWN.
        return UNKNOWN;
    }

    public boolean isAvailable() {
        return this == AVAILABLE;
    }
}
