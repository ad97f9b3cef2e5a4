/*
 * Maps table-recovery status strings onto constants with a Chinese label, falling back to UNKNOWN
 * for unmatched input, and sorts them into running, successful and failed. CANCELING and UNKNOWN
 * fall into none of the three groups.
 */
package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

public enum RecoverTableTaskStatus {

    PREPARE("PREPARE", "任务初始化阶段"),

    RECOVERING("RECOVERING", "恢复中"),

    RESTORE_AUX_TENANT("RESTORE_AUX_TENANT", "恢复辅助租户"),

    PRECHECK_IMPORT("PRECHECK_IMPORT", "导入前检查"),

    GEN_IMPORT_JOB("GEN_IMPORT_JOB", "导入任务初始化"),

    IMPORTING("IMPORTING", "表导入中"),

    CANCELING("CANCELING", "任务取消中"),

    COMPLETED("COMPLETED", "任务完成"),

    FAILED("FAILED", "任务失败"),

    UNKNOWN("UNKNOWN", "未知状态");


    private final String value;

    private final String desc;

    RecoverTableTaskStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Case-insensitive match on the value; e.g. "importing" gives IMPORTING, and null gives
     * UNKNOWN.
     */
    public static RecoverTableTaskStatus fromValue(String value) {
        for (RecoverTableTaskStatus status : RecoverTableTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.value, value)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public boolean isSuccessful() {
        return COMPLETED == this;
    }

    public boolean isFailed() {
        return FAILED == this;
    }

    public boolean isRunning() {
        return PREPARE == this ||
                RECOVERING == this ||
                RESTORE_AUX_TENANT == this ||
                PRECHECK_IMPORT == this ||
                GEN_IMPORT_JOB == this ||
                IMPORTING == this;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
