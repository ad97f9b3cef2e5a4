/*
 * Parses and range-checks the unit of a log backup interval, matching units by their short literal
 * either exactly or as a substring.
 */
package com.veldevel.backup.core.obsdk.enums;

import org.apache.commons.lang3.Validate;

public enum LogBackupIntervalUnit {

    MILLISECOND("ms"),
    SECOND("s"),
    MINUTE("m"),
    HOUR("h");

    private final String literal;

    LogBackupIntervalUnit(String unitLiteral) {
        this.literal = unitLiteral;
    }

    public static LogBackupIntervalUnit from(String target) {
        for (LogBackupIntervalUnit value : LogBackupIntervalUnit.values()) {
            if (value.literal.equalsIgnoreCase(target)) {
                return value;
            }
        }
        throw new RuntimeException("Unknown log backup interval unit!");
    }

    /**
     * Checks units in declaration order, so "10ms" resolves to MILLISECOND before SECOND or MINUTE
     * can match its letters, and "5m" reaches MINUTE.
     */
    public static LogBackupIntervalUnit contains(String target) {
        for (LogBackupIntervalUnit value : LogBackupIntervalUnit.values()) {
            if (target.toLowerCase().contains(value.literal)) {
                return value;
            }
        }
        throw new RuntimeException("Unknown log backup interval unit!");
    }

    /**
     * MILLISECOND and SECOND allow 5 seconds to 1 hour, MINUTE allows 1 to 60 and HOUR only 1;
     * values out of range make Validate throw IllegalArgumentException.
     */
    public void validate(long value) {
        if (this == LogBackupIntervalUnit.MILLISECOND) {
            Validate.inclusiveBetween(5 * 1000L, 60 * 60 * 1000L, value);
        } else if (this == LogBackupIntervalUnit.SECOND) {
            Validate.inclusiveBetween(5L, 60 * 60L, value);
        } else if (this == LogBackupIntervalUnit.MINUTE) {
            Validate.inclusiveBetween(1L, 60L, value);
        } else {
            Validate.isTrue(value == 1);
        }
    }

    public String getLiteral() {
        return literal;
    }
}
