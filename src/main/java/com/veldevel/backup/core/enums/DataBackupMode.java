/*
 * Full or incremental data backup, each carrying a short value string.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum DataBackupMode {
    FULL_BACKUP("full"),
    INCREMENTAL_BACKUP("inc");

    private final String value;

    DataBackupMode(String value) {
        this.value = value;
    }

    /**
     * Compares against the constant name exactly, with case, not against the short value.
     * FULL_BACKUP matches, but full gives null.
     */
    public static DataBackupMode fromName(String name) {
        for (DataBackupMode b : DataBackupMode.values()) {
            if (StringUtils.equals(b.name(), name)) {
                return b;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
