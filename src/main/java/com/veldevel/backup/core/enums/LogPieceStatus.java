/*
 * Log piece lifecycle states, parsed from their names without regard to case, with UNKNOWN for
 * null or unmatched input.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum LogPieceStatus {
    ACTIVE,
    FREEZING,
    FROZEN,
    UNKNOWN;

    public static LogPieceStatus fromName(String name) {
        for (LogPieceStatus b : LogPieceStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.name(), name)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
