package com.veldevel.backup.core.obsdk.utils;

/**
 * Helpers for SQL text built by hand.
 */
public class SqlUtils {

    /**
     * Escapes a value placed between single quotes: a backslash becomes two and a single quote is
     * doubled. Null stays null.
     */
    public static String escapeStringValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
