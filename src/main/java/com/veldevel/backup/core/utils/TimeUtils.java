/*
 * Converts between Instant and epoch counts in microseconds or nanoseconds, and shifts a
 * Timestamp's wall-clock time from a given zone to +08:00. The conversions split a count into
 * whole seconds and a sub-second remainder.
 */
package com.veldevel.backup.core.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtils {

    private static final Logger log = LoggerFactory.getLogger(TimeUtils.class);

    // 微秒级时间戳 TIMESTAMP
    public static long toUs(Instant instant) {
       // Sub-microsecond nanos are truncated; e.g. second 1 and nano 500999 give 1000000 + 500 =
       // 1000500.
       return TimeUnit.SECONDS.toMicros(instant.getEpochSecond()) + TimeUnit.NANOSECONDS.toMicros(instant.getNano());
    }

    public static Instant usToInstant(long micros) {
        // The remainder below one second becomes nanos; e.g. 1000500 gives second 1 and 500 * 1000
        // = 500000 nanos.
        return Instant.ofEpochSecond(TimeUnit.MICROSECONDS.toSeconds(micros),
                (micros % TimeUnit.SECONDS.toMicros(1)) * TimeUnit.MICROSECONDS.toNanos(1));
    }

    public static Instant nsToInstant(long nanos) {
        return Instant.ofEpochSecond(TimeUnit.NANOSECONDS.toSeconds(nanos),
                (nanos % TimeUnit.SECONDS.toNanos(1)));
    }

    /**
     * 将源时区的timestamp转换为+08:00时区的timestamp
     */
    public static Timestamp convertByZoneId(Timestamp timestamp, ZoneId zoneId) {
        // A null input yields null without a log entry.
        if (timestamp == null) {
            return null;
        }
        try {
            // The zone's offset at that local time is used, so an offset id such as "-05:00" and a
            // region id such as "America/New_York" both work. Example: 10:00 at -05:00 becomes
            // 23:00 at +08:00.
            OffsetDateTime time = OffsetDateTime.of(timestamp.toLocalDateTime(), zoneId.getRules().getOffset(timestamp.toLocalDateTime()));
            // The returned Timestamp carries the +08:00 wall-clock fields, not the source zone's.
            return Timestamp.valueOf(time.atZoneSameInstant(ZoneOffset.of("+8")).toLocalDateTime());
        } catch (Exception ex) {
            log.warn("convertByZoneId failed!", ex);
            // On any failure the input comes back unchanged, so a caller cannot tell a failed
            // conversion from a timestamp that needed none.
            return timestamp;
        }
    }
}
