/*
 * Holds a log archive checkpoint interval as a count plus a unit, parsed from text and printed
 * back by toString as the count followed by the unit literal. Comparison goes through
 * convertToSecondUnit, which rescales both sides to seconds so that values written in different
 * units can match.
 */
package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.LogBackupIntervalUnit;

public class LogArchiveCheckpointIntervalOption {
    private LogBackupIntervalUnit unit;
    private Long interval;

    public LogArchiveCheckpointIntervalOption(LogBackupIntervalUnit unit, Long interval) {
        this.unit = unit;
        this.interval = interval;
    }

    /**
     * Lowercases the input, takes the unit that LogBackupIntervalUnit.contains returns, and parses
     * every character before the first occurrence of that unit's literal as the count; a
     * non-numeric prefix makes parseLong throw NumberFormatException.
     */
    public static LogArchiveCheckpointIntervalOption from(String target) {
        target = target.toLowerCase();
        LogBackupIntervalUnit unit = LogBackupIntervalUnit.contains(target);
        long interval = Long.parseLong(target.substring(0, target.indexOf(unit.getLiteral())));
        return new LogArchiveCheckpointIntervalOption(unit, interval);
    }

    /**
     * Millisecond values are truncated by integer division, so 1500 becomes 1 second, while 5
     * minutes become 300 and 2 hours become 7200; any other unit yields null.
     */
    LogArchiveCheckpointIntervalOption convertToSecondUnit() {
        if (this.unit == LogBackupIntervalUnit.MILLISECOND) {
            // 需要舍弃毫秒部分
            return new LogArchiveCheckpointIntervalOption(
                    LogBackupIntervalUnit.SECOND, this.interval / 1000L);
        }
        if (this.unit == LogBackupIntervalUnit.SECOND) {
            return this;
        }
        if (this.unit == LogBackupIntervalUnit.MINUTE) {
            return new LogArchiveCheckpointIntervalOption(
                    LogBackupIntervalUnit.SECOND, this.interval * 60L);
        }
        if (this.unit == LogBackupIntervalUnit.HOUR) {
            return new LogArchiveCheckpointIntervalOption(
                    LogBackupIntervalUnit.SECOND, this.interval * 60L * 60L);
        }
        return null;
    }

    /**
     * Takes this class rather than Object, so it overloads Object.equals instead of overriding it;
     * 1500 milliseconds and 1 second compare equal here.
     */
    public boolean equals(LogArchiveCheckpointIntervalOption option) {
        LogArchiveCheckpointIntervalOption optionThis = this.convertToSecondUnit();
        LogArchiveCheckpointIntervalOption optionThat = option.convertToSecondUnit();
        return optionThis.getInterval().longValue() == optionThat.getInterval().longValue();
    }

    @Override
    public String toString() {
        return this.interval + this.unit.getLiteral();
    }

    // =========================== getter & setter ======================== //

    public LogBackupIntervalUnit getUnit() {
        return unit;
    }

    public Long getInterval() {
        return interval;
    }

    public void setUnit(LogBackupIntervalUnit unit) {
        this.unit = unit;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }
}
