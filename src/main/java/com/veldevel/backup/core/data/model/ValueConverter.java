/*
 * Parses a backup value string. getType reads the digits after type= and getScn reads the digits
 * after val=, each using the first match found anywhere in the string.
 */
package com.veldevel.backup.core.data.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueConverter {
    private final String valueStr;

    private static final Pattern BACKUP_TYPE_PATTERN = Pattern.compile("type=([0-9]+)");

    private static final Pattern TIMESTAMP_SCN_PATTERN = Pattern.compile("val=([0-9]+)");

    public ValueConverter(String valueStr) {
        this.valueStr = valueStr;
    }

    public int getType() {
        Matcher matcher = BACKUP_TYPE_PATTERN.matcher(valueStr);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        } else {
            return 1;
        }
    }

    public long getScn() {
        Matcher matcher = TIMESTAMP_SCN_PATTERN.matcher(valueStr);
        if (matcher.find()) {
            return Long.parseLong(matcher.group(1));
        } else {
            // Without val=, the whole string must be a plain number, or Long.parseLong throws
            // NumberFormatException.
            return Long.parseLong(valueStr);
        }
    }
}
