/*
 * Lists the states of a backup set file and parses them from the constant names.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum BackupSetFileStatus {
    COPYING,
    AVAILABLE,
    DELETING,
    EXPIRED,
    INCOMPLETE,
    BROKEN,
    DELETED,
    UNKNOWN;

    public static BackupSetFileStatus fromName(String name) {
        for (BackupSetFileStatus b : BackupSetFileStatus.values()) {
            if (StringUtils.equalsIgnoreCase(b.name(), name)) {
                return b;
            }
        }
        // Names are compared without regard to case, and an unmatched or null name gives UNKNOWN
        // instead of an exception.
        return UNKNOWN;
    }

    public boolean isAvailable() {
        return this == AVAILABLE;
    }
}
