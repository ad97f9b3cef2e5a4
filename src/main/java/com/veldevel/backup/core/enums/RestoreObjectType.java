/*
 * Names the scope a restore targets and resolves strings to it case-insensitively, e.g. "TENANT"
 * gives TENANT; unmatched or null input gives UNKNOWN.
 */
package com.veldevel.backup.core.enums;

public enum RestoreObjectType {

    CLUSTER("cluster"),

    TENANT("tenant"),

    DATABASE("database"),

    TABLE("table"),

    UNKNOWN("unknown"),
    ;

    private final String value;

    RestoreObjectType(String value) {
        this.value = value;
    }

    public static RestoreObjectType fromValue(String value) {
        for (RestoreObjectType type : values()) {
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }
}
