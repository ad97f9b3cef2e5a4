/*
 * Static factories that wrap an ObBackupJdbcTemplate in the operator for a kind of backup work:
 * logical, physical, tenant-with-sys, secondary, object or cluster. Each call builds a fresh
 * operator around the caller's template, so no instance is cached or shared between calls. Only
 * the physical factory inspects the template, choosing by server version; each of the others
 * returns its Mysql implementation unconditionally.
 */
package com.veldevel.backup.core.facade;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.obsdk.operator.LogicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlLogicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalAdvancedBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.cluster.MysqlClusterOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

/**
 * Ob operator factory
 *
 */
public class BackupObOperatorFactory {

    public static LogicalBackupOperator newLogicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
            return new MysqlLogicalBackupOperator(connectTemplate);
    }

    public static PhysicalBackupOperator newPhysicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        // When versionAfter reports true for OB_VERSION_4000 the advanced operator is returned,
        // otherwise the plain MysqlPhysicalBackupOperator; both sit behind PhysicalBackupOperator,
        // so callers need not know which one they got.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4000)) {
            return new MysqlPhysicalAdvancedBackupOperator(connectTemplate);
        }
        return new MysqlPhysicalBackupOperator(connectTemplate);
    }
    public static PhysicalTenantWithSysBackupOperator newPhysicalTenantWithSysBackupOperator(ObBackupJdbcTemplate connectTemplate) {
            return new MysqlPhysicalTenantWithSysBackupOperator(connectTemplate);
    }
    public static PhysicalSecondaryBackupOperator newPhysicalSecondaryBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        return new MysqlPhysicalSecondaryBackupOperator(connectTemplate);
    }

    /**
     * Unlike the backup factories above, this one and the cluster factory below return the
     * concrete Mysql class rather than an interface type.
     */
    public static MysqlObjectOperator newMysqlObjectOOperator(ObBackupJdbcTemplate connectTemplate) {
            return new MysqlObjectOperator(connectTemplate);
    }

    public static MysqlClusterOperator newMysqlClusterOOperator(ObBackupJdbcTemplate connectTemplate) {
        return new MysqlClusterOperator(connectTemplate);
    }
}
