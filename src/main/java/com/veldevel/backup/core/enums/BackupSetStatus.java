/*
 * Outcome of a backup set, parsed from its name without regard to case, with UNKNOWN for null or
 * unmatched input.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum BackupSetStatus {
    SUCCESS,
    FAILED,
    UNKNOWN;

    public static BackupSetStatus fromName(String name) {
        for (BackupSetStatus b : BackupSetStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.name(), name)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
