/*
 * Immutable period value built either by one of three unit-specific factories or by parsing text,
 * and printed as the value followed by the unit literal; ObBackupBackupDestOption stores it for
 * its log_archive_checkpoint_interval key.
 */
package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.LogBackupIntervalUnit;

import lombok.Data;

/**
 * 二级备份上告归档点间隔接口的时间周期定义
 */
@Data
public class LogSecondaryBackupCheckPeriodOption {

    private final LogBackupIntervalUnit unit;
    private final long value;

    private LogSecondaryBackupCheckPeriodOption(LogBackupIntervalUnit unit, long value) {
        this.unit = unit;
        this.value = value;
    }

    public static LogSecondaryBackupCheckPeriodOption ofHour(long hours) {
        return new LogSecondaryBackupCheckPeriodOption(LogBackupIntervalUnit.HOUR, hours);
    }

    public static LogSecondaryBackupCheckPeriodOption ofMinute(long minutes) {
        return new LogSecondaryBackupCheckPeriodOption(LogBackupIntervalUnit.MINUTE, minutes);
    }

    public static LogSecondaryBackupCheckPeriodOption ofSecond(long seconds) {
        return new LogSecondaryBackupCheckPeriodOption(LogBackupIntervalUnit.SECOND, seconds);
    }

    /**
     * Parses the same way as LogArchiveCheckpointIntervalOption.from: lowercase the text, find the
     * unit literal, read the number before it.
     */
    public static LogSecondaryBackupCheckPeriodOption from(String target) {
        target = target.toLowerCase();
        LogBackupIntervalUnit unit = LogBackupIntervalUnit.contains(target);
        long value = Long.parseLong(target.substring(0, target.indexOf(unit.getLiteral())));
        return new LogSecondaryBackupCheckPeriodOption(unit, value);
    }

    @Override
    public String toString() {
        return this.value + this.unit.getLiteral();
    }
}
