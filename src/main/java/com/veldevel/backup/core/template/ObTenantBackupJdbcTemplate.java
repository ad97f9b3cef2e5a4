package com.veldevel.backup.core.template;

/**
 * Tenant-scoped template. Callers read the compatibility mode to choose between MySQL-style and
 * Oracle-style SQL.
 */
public interface ObTenantBackupJdbcTemplate extends ObBackupJdbcTemplate {

    /**
    * @return 租户兼容模式: MYSQL or ORACLE
    */
    String getCompatibilityMode();
}
