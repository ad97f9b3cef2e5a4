package com.veldevel.backup.core.enums;

public enum LogSecondaryBackupMode {
    /**
     * 二级备份方式
     * 实时
     * 切片
     */
    REAL_TIME,
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    SWITCH_PIECE;
}
