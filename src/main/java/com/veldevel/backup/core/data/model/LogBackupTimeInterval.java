package com.veldevel.backup.core.data.model;

import com.google.common.collect.Range;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.utils.TimeUtils;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Closed time interval covered by log backup, from startTime to endTime, and the backup mode that
 * produced it. Instances are immutable.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class LogBackupTimeInterval {

    private final BackupMode backupMode;

    private final Instant startTime;

    private final Instant endTime;

    /**
     * Both times in microseconds since the epoch.
     */
    public static LogBackupTimeInterval buildMicroInterval(BackupMode backupMode, Long startTime, Long endTime) {
        return new LogBackupTimeInterval(backupMode, TimeUtils.usToInstant(startTime), TimeUtils.usToInstant(endTime));
    }

    /**
     * Both times in nanoseconds since the epoch.
     */
    public static LogBackupTimeInterval buildNanoInterval(BackupMode backupMode, Long startTime, Long endTime) {
        return new LogBackupTimeInterval(backupMode, TimeUtils.nsToInstant(startTime), TimeUtils.nsToInstant(endTime));
    }

    public Range<Instant> getTimeRange() {
        return Range.closed(startTime, endTime);
    }

    /**
     * A start time at or before the epoch was never recorded.
     */
    public boolean isStartTimeValid() {
        return startTime.isAfter(Instant.EPOCH);
    }

    public LogBackupTimeInterval withStartTime(Instant newStartTime) {
        return new LogBackupTimeInterval(backupMode, newStartTime, endTime);
    }

    @Override
    public String toString() {
        return backupMode.getValue() + "[" + startTime + ", " + endTime + "]";
    }
}
