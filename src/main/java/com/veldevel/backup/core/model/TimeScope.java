/*
 * Represents an immutable closed time window between two OffsetDateTimes that share one offset,
 * with the start never after the end. The private constructor enforces both rules, whether it is
 * reached directly or through the Lombok builder. Static factories build a window that ends at a
 * given time or now and reaches back a fixed duration, one week by default. normalized repairs
 * caller input: it replaces an invalid window with the default one and cuts an oversized one down
 * to its newest part. Instances then answer containment and ordering questions against instants or
 * offset date-times.
 */
package com.veldevel.backup.core.model;

import com.google.common.collect.Range;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Objects;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
@ToString
@EqualsAndHashCode
public final class TimeScope {

  /**
   * These are fixed-length spans, not calendar units: a month is always 30 days and a year 365, so
   * subtracting them ignores month lengths and leap years.
   */
  public static final Duration DURATION_DAY = Duration.ofDays(1L);
  public static final Duration DURATION_WEEK = Duration.ofDays(7L);
  public static final Duration DURATION_MONTH = Duration.ofDays(30L);
  public static final Duration DURATION_SIX_MONTH = Duration.ofDays(180L);
  public static final Duration DURATION_YEAR = Duration.ofDays(365L);

  @Getter
  private final OffsetDateTime startTime;

  @Getter
  private final OffsetDateTime endTime;

  /**
   * Both the builder and the factories go through this constructor, so every instance has non-null
   * bounds with equal offsets and a start not after its end; a violation throws from Validate
   * (NullPointerException for nulls, IllegalArgumentException otherwise).
   */
  @Builder
  private TimeScope(OffsetDateTime startTime, OffsetDateTime endTime) {
    Validate.notNull(startTime, "startTime should not be null");
    Validate.notNull(endTime, "endTime should not be null");

    log.debug("startTime={}, endTime={}", startTime, endTime);

    Validate.isTrue(Objects.equals(startTime.getOffset(), endTime.getOffset()),
        "startTime and endTime should have the same offset");
    Validate.isTrue(!startTime.isAfter(endTime), "startTime should not after endTime");
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public static TimeScope defaultScope() {
    return defaultScope(OffsetDateTime.now());
  }

  /**
   * The start is derived from the end by subtraction, so it inherits the end's offset and passes
   * the constructor's same-offset check.
   */
  public static TimeScope defaultScope(OffsetDateTime endTime) {
    Validate.notNull(endTime, "endTime should not be null");
    OffsetDateTime startTime = endTime.minus(DURATION_WEEK);
    return new TimeScope(startTime, endTime);
  }

  public static TimeScope scope(Duration duration) {
    return scope(OffsetDateTime.now(), duration);
  }

  /**
   * A negative duration would put the start after the end and fail validation; a zero duration
   * gives a single-instant window.
   */
  public static TimeScope scope(OffsetDateTime endTime, Duration duration) {
    Validate.notNull(endTime, "endTime should not be null");
    Validate.notNull(duration, "duration should not be null");
    OffsetDateTime startTime = endTime.minus(duration);
    return new TimeScope(startTime, endTime);
  }

  public static TimeScope normalized(OffsetDateTime startTime, OffsetDateTime endTime) {
    return normalized(startTime, endTime, DURATION_WEEK);
  }

  /**
   * Never throws on bad bounds: null or reversed input falls back to the last seven days from now,
   * and a null maxDuration means one week.
   */
  public static TimeScope normalized(OffsetDateTime startTime, OffsetDateTime endTime,
      Duration maxDuration) {
    String timeScopeStr = String.format("time scope (startTime=%s, endTime=%s)", startTime, endTime);
    Duration duration = maxDuration != null ? maxDuration : DURATION_WEEK;

    if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
      // default to latest seven days time scope
      log.info("normalize {}: invalid, default to latest seven days time scope", timeScopeStr);
      return defaultScope();
    } else if (endTime.minus(duration).isAfter(startTime)) {
      // too large, truncate to specified time scope
      log.info("normalize {}: too large, truncate to specified time scope", timeScopeStr);
      // Example: with a start at day 1, an end at day 20 and a one-week limit, end minus seven
      // days is day 13, which is after the start, so the result runs from day 13 to day 20 and the
      // older part is dropped.
      return scope(endTime, duration);
    } else {
      // A window exactly maxDuration long passes here, because the truncation test above is
      // strict.
      log.info("normalize {}: passed", timeScopeStr);
      // startTime is put at endTime's offset, as the truncated scope above is.
      return new TimeScope(startTime.withOffsetSameInstant(endTime.getOffset()), endTime);
    }
  }

  /**
   * Only ever moves the start earlier: the earlier of time and the current start becomes the new
   * start and the end is kept, so a later time yields an equal window.
   */
  public TimeScope leftExpandTo(OffsetDateTime time) {
    Validate.notNull(time, "time should not be null");
    if (!time.getOffset().equals(startTime.getOffset())) {
      log.info("time={} offset={}, startTime={} offset={}", time, time.getOffset(), startTime,
          startTime.getOffset());
      // Re-expressing time at the start's offset keeps the same instant but lets the new start
      // pass the constructor's same-offset check.
      time = time.atZoneSameInstant(startTime.getOffset()).toOffsetDateTime();
      log.info("after adjust time zone, time={}", time);
    }
    OffsetDateTime newStartTime = ObjectUtils.min(time, startTime);
    return new TimeScope(newStartTime, endTime);
  }

  /**
   * The constructor already enforces these conditions, so an instance built through it reports
   * true.
   */
  public boolean isValid() {
    return startTime != null && endTime != null && !startTime.isAfter(endTime);
  }

  /**
   * The instant is placed at the start's offset before comparing; both bounds are inclusive.
   */
  public boolean includes(Instant instant) {
    return Range.closed(startTime, endTime).contains(instant.atOffset(startTime.getOffset()));
  }

  public boolean includes(OffsetDateTime offsetDateTime) {
    return Range.closed(startTime, endTime).contains(offsetDateTime);
  }

  /**
   * True only when the whole window ends strictly before the instant; an instant equal to the end
   * gives false.
   */
  public boolean isBefore(Instant instant) {
    Validate.notNull(endTime);
    return endTime.toInstant().isBefore(instant);
  }

  /**
   * True only when the whole window starts strictly after the instant.
   */
  public boolean isAfter(Instant instant) {
    Validate.notNull(startTime);
    return startTime.toInstant().isAfter(instant);
  }

  public Range<Instant> getTimeRange() {
    return Range.closed(startTime.toInstant(), endTime.toInstant());
  }
}
