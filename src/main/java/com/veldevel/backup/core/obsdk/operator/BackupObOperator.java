/*
 * Bundles five operators behind one object so that callers reach each one through a fluent
 * accessor named after its field. Instances come only from the Lombok builder, because the
 * all-args constructor is package-private. An operator left unset on the builder stays null, and
 * its accessor then returns null.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BackupObOperator {

    private LogicalBackupOperator logicalBackupOperator;
    private PhysicalBackupOperator physicalBackupOperator;
    private PhysicalTenantWithSysBackupOperator physicalTenantWithSysBackupOperator;
    private PhysicalSecondaryBackupOperator physicalSecondaryBackupOperator;
    private MysqlObjectOperator mysqlObjectOperator;

    /**
     * Accessors have no get prefix and return the stored reference. No setters exist, so the
     * operators are fixed once the object is built.
     */
    public LogicalBackupOperator logicalBackupOperator() {
        return this.logicalBackupOperator;
    }

    public PhysicalBackupOperator physicalBackupOperator() {
        return this.physicalBackupOperator;
    }

    public PhysicalTenantWithSysBackupOperator physicalTenantWithSysBackupOperator() {
        return this.physicalTenantWithSysBackupOperator;
    }

    public PhysicalSecondaryBackupOperator physicalSecondaryBackupOperator() {
        return this.physicalSecondaryBackupOperator;
    }

    public MysqlObjectOperator mysqlObjectOperator() {
        return this.mysqlObjectOperator;
    }
}
