/*
 * Picks the BackupAccessor implementation for a tenant by the compatibility mode read from the
 * given JDBC template, and hands that same template to the accessor it builds.
 */
package com.veldevel.backup.core.facade;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.backup.MysqlBackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.backup.OracleBackupAccessor;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

public class BackupObAccessorFactory {
    public static BackupAccessor newBackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        BackupAccessor backupAccessor;
        // Both checks compare ignoring case; a mode matching neither constant, null included,
        // falls through to the exception below.
        if (BackupConstants.MYSQL_MODE.equalsIgnoreCase(connectTemplate.getCompatibilityMode())) {
            backupAccessor = new MysqlBackupAccessor(connectTemplate);
        } else if (BackupConstants.ORACLE_MODE.equalsIgnoreCase(connectTemplate.getCompatibilityMode())) {
            backupAccessor = new OracleBackupAccessor(connectTemplate);
        } else {
            throw new IllegalArgumentException("Create BackupAccessor failed due to wrong tenant mode! tenantMode:" + connectTemplate.getCompatibilityMode());
        }
        return backupAccessor;
    }
}
