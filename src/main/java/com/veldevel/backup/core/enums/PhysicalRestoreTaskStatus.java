/*
 * Maps physical-restore status strings onto constants that carry a Chinese display label, and
 * sorts them into running and finished. The create-tenant, success and fail stages each have two
 * spellings. fromDisplayValue folds the unprefixed spelling onto the RESTORE_ one, and
 * getValueList expands a RESTORE_ one back into both strings so that a query can match either.
 * Lookups never return null: anything unmatched becomes PHYSICAL_RESTORE_UNKNOWN, which is neither
 * running nor finished.
 */
package com.veldevel.backup.core.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum PhysicalRestoreTaskStatus {

    /** 物理恢复 RESTORE 状态 */
    PHYSICAL_RESTORE_CREATE_TENANT("RESTORE_CREATE_TENANT", "租户创建中"),
    PHYSICAL_RESTORE_SYS_REPLICA("RESTORE_SYS_REPLICA", "系统副本恢复中"),
    PHYSICAL_RESTORE_UPGRADE_PRE("RESTORE_UPGRADE_PRE", "升级前检查"),
    PHYSICAL_RESTORE_UPGRADE_POST("RESTORE_UPGRADE_POST", "升级后检查"),
    PHYSICAL_RESTORE_MODIFY_SCHEMA("RESTORE_MODIFY_SCHEMA", "schema 修改中"),
    PHYSICAL_RESTORE_CREATE_USER_PARTITIONS("RESTORE_CREATE_USER_PARTITIONS", "用户分区创建中"),
    PHYSICAL_RESTORE_USER_REPLICA("RESTORE_USER_REPLICA", "用户副本恢复中"),
    PHYSICAL_RESTORE_REBUILD_INDEX("RESTORE_REBUILD_INDEX", "索引创建中"),
    PHYSICAL_RESTORE_POST_CHECK("RESTORE_POST_CHECK", "索引检查中"),
    PHYSICAL_RESTORE_SUCCESS("RESTORE_SUCCESS", "已完成"),
    PHYSICAL_RESTORE_FAIL("RESTORE_FAIL", "失败"),
    PHYSICAL_RESTORE_UNKNOWN("RESTORE_UNKNOWN", "未知"),
    /**
     * This constant and the SUCCESS_NEW and FAIL_NEW ones carry the same stage as an earlier
     * constant under a value without the RESTORE_ prefix, so code that compares constants must
     * check both.
     */
    PHYSICAL_RESTORE_CREATE_TENANT_NEW("CREATE_TENANT", "租户创建中"),
    PHYSICAL_RESTORE_PRE("RESTORE_PRE", "设置配置项"),
    PHYSICAL_RESTORE_CREATE_INIT_LS("RESTORE_CREATE_INIT_LS", "创建基线日志流"),
    PHYSICAL_RESTORE_WAIT_RESTORE_TO_CONSISTENT_SCN("RESTORE_WAIT_CONSISTENT_SCN", "等待 CLOG 恢复到一致的 SCN"),
    PHYSICAL_RESTORE_WAIT_LS("RESTORE_WAIT_LS", "基线日志流恢复中"),
    PHYSICAL_RESTORE_POST_CHECK_NEW("POST_CHECK", "设置备租户"),

    PHYSICAL_RESTORE_UPGRADE("UPGRADE", "租户升级中"),
    PHYSICAL_RESTORE_WAIT_TENANT_RESTORE_FINISH("WAIT_TENANT_RESTORE_FINISH", "等待租户恢复结束"),
    PHYSICAL_RESTORE_WAIT_QUICK_RESTORE_FINISH("WAIT_QUICK_RESTORE_FINISH", "等待快速恢复结束"),
    PHYSICAL_RESTORE_SUCCESS_NEW("SUCCESS", "已完成"),
    PHYSICAL_RESTORE_FAIL_NEW("FAIL", "失败"),

    PHYSICAL_RESTORING("RESTORING", "恢复中");

    /**
     * Status string that every lookup matches case-insensitively; values are distinct, so the
     * first match in declaration order is the only one.
     */
    private final String value;

    /**
     * Display text only; no lookup reads it.
     */
    private final String desc;

    PhysicalRestoreTaskStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Matches only the value, never the constant name; e.g. "restore_wait_ls" gives
     * PHYSICAL_RESTORE_WAIT_LS, while null or "PHYSICAL_RESTORE_WAIT_LS" gives
     * PHYSICAL_RESTORE_UNKNOWN.
     */
    public static PhysicalRestoreTaskStatus fromValue(String value) {
        for (PhysicalRestoreTaskStatus status : PhysicalRestoreTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.value, value)) {
                return status;
            }
        }
        return PHYSICAL_RESTORE_UNKNOWN;
    }

    /**
     * Also accepts the constant name, then maps the three unprefixed duplicates to their RESTORE_
     * twins; e.g. "FAIL" first hits PHYSICAL_RESTORE_FAIL_NEW and returns PHYSICAL_RESTORE_FAIL.
     */
    public static PhysicalRestoreTaskStatus fromDisplayValue(String value) {
        for (PhysicalRestoreTaskStatus status : PhysicalRestoreTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.value, value) || StringUtils.equalsIgnoreCase(status.name(), value)) {
                if (status == PHYSICAL_RESTORE_CREATE_TENANT_NEW) {
                    return PHYSICAL_RESTORE_CREATE_TENANT;
                } else if (status == PHYSICAL_RESTORE_FAIL_NEW) {
                    return PHYSICAL_RESTORE_FAIL;
                } else if (status == PHYSICAL_RESTORE_SUCCESS_NEW) {
                    return PHYSICAL_RESTORE_SUCCESS;
                }
                return status;
            }
        }
        return PHYSICAL_RESTORE_UNKNOWN;
    }

    /**
     * Resolves through fromValue, so only value strings are accepted; e.g. "restore_success"
     * yields [RESTORE_SUCCESS, SUCCESS], and an unmatched string yields [RESTORE_UNKNOWN]. The
     * lists come from Arrays.asList or singletonList and cannot grow.
     */
    public static List<String> getValueList(String value) {
        PhysicalRestoreTaskStatus status = fromValue(value);
        if (status == PHYSICAL_RESTORE_CREATE_TENANT) {
            return Arrays.asList(PHYSICAL_RESTORE_CREATE_TENANT.value, PHYSICAL_RESTORE_CREATE_TENANT_NEW.value);
        } else if (status == PHYSICAL_RESTORE_FAIL) {
            return Arrays.asList(PHYSICAL_RESTORE_FAIL.value, PHYSICAL_RESTORE_FAIL_NEW.value);
        } else if (status == PHYSICAL_RESTORE_SUCCESS) {
            return Arrays.asList(PHYSICAL_RESTORE_SUCCESS.value, PHYSICAL_RESTORE_SUCCESS_NEW.value);
        } else {
            return Collections.singletonList(status.value);
        }
    }

    /**
     * True for both spellings of success and of failure, so callers need not normalise first.
     */
    public boolean isFinished() {
        return this == PHYSICAL_RESTORE_FAIL || this == PHYSICAL_RESTORE_FAIL_NEW ||
                this == PHYSICAL_RESTORE_SUCCESS || this == PHYSICAL_RESTORE_SUCCESS_NEW;
    }

    public boolean isSuccessful() {
        return this == PHYSICAL_RESTORE_SUCCESS || this == PHYSICAL_RESTORE_SUCCESS_NEW;
    }

    public boolean isFailed() {
        return this == PHYSICAL_RESTORE_FAIL || this == PHYSICAL_RESTORE_FAIL_NEW;
    }

    /**
     * Covers every constant except the four terminal ones and PHYSICAL_RESTORE_UNKNOWN, so a new
     * stage constant must be added here or it will count as neither running nor finished.
     */
    public boolean isRunning() {
        return this == PHYSICAL_RESTORE_CREATE_TENANT ||
                this == PHYSICAL_RESTORE_SYS_REPLICA ||
                this == PHYSICAL_RESTORE_UPGRADE_PRE ||
                this == PHYSICAL_RESTORE_UPGRADE_POST ||
                this == PHYSICAL_RESTORE_MODIFY_SCHEMA ||
                this == PHYSICAL_RESTORE_CREATE_USER_PARTITIONS ||
                this == PHYSICAL_RESTORE_USER_REPLICA ||
                this == PHYSICAL_RESTORE_REBUILD_INDEX ||
                this == PHYSICAL_RESTORE_POST_CHECK ||
                this == PHYSICAL_RESTORE_CREATE_TENANT_NEW ||
                this == PHYSICAL_RESTORE_PRE ||
                this == PHYSICAL_RESTORE_CREATE_INIT_LS ||
                this == PHYSICAL_RESTORE_WAIT_LS ||
                this == PHYSICAL_RESTORE_POST_CHECK_NEW ||
                this == PHYSICAL_RESTORE_UPGRADE ||
                this == PHYSICAL_RESTORE_WAIT_TENANT_RESTORE_FINISH ||
                this == PHYSICAL_RESTORE_WAIT_QUICK_RESTORE_FINISH ||
                this == PHYSICAL_RESTORING ||
                this == PHYSICAL_RESTORE_WAIT_RESTORE_TO_CONSISTENT_SCN;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
