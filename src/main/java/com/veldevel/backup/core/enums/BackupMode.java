/*
 * Maps the logical and physical backup mode strings to constants, comparing without regard to
 * case.
 */
package com.veldevel.backup.core.enums;

public enum BackupMode {
    LOGICAL_BACKUP("logical"),
    PHYSICAL_BACKUP("physical");

    private final String value;

    BackupMode(String value) {
        this.value = value;
    }

    public static BackupMode fromValue(String value) {
        for (BackupMode b : BackupMode.values()) {
            if (b.getValue().equalsIgnoreCase(value)) {
                return b;
            }
        }
        // Any unmatched input, null included, falls back to PHYSICAL_BACKUP rather than failing.
        return BackupMode.PHYSICAL_BACKUP;
    }

    public boolean isLogical() {
        return this == LOGICAL_BACKUP;
    }

    public boolean isPhysical() {
        return this == PHYSICAL_BACKUP;
    }

    public String getValue() {
        return value;
    }
}
