/*
 * Turns a tenant time-zone string into a ZoneId, defaulting null or empty values to +08:00.
 */
package com.veldevel.backup.core.utils;

import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class TimeZoneUtils {

    public static final String DEFAULT_TENANT_TIME_ZONE = "+08:00";

    public static ZoneId convertTimeZone(String timeZoneValue) {
        if (StringUtils.isEmpty(timeZoneValue)) {
            timeZoneValue = DEFAULT_TENANT_TIME_ZONE;
        } else if (timeZoneValue.length() == 5 &&
                (timeZoneValue.charAt(0) == '+' || timeZoneValue.charAt(0) == '-') &&
                timeZoneValue.charAt(2) == ':') {
            // ZoneId 只能解析 +08:00，不能解析 +8:00
            timeZoneValue = timeZoneValue.charAt(0) + "0" + timeZoneValue.substring(1);
        }
        // Other strings, such as region ids, pass through unchanged; ZoneId.of throws on any it
        // cannot parse.
        return ZoneId.of(timeZoneValue);
    }
}
