package com.veldevel.backup.stubs;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;

/**
 * The README's example: a 4.x server stand-in, a backup destination set for a tenant, a full
 * backup started, then the statements the server received and the data backup tasks it lists.
 */
public class BackupExample {

    public static void main(String[] args) {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        server.jdbc().update("INSERT INTO dba_ob_tenants (tenant_id, tenant_name) VALUES (1002, 'tenant1')");

        // on 4.x the backup destination belongs to a tenant
        PhysicalTenantWithSysBackupOperator tenantOperator =
                BackupObOperatorFactory.newPhysicalTenantWithSysBackupOperator(server);
        tenantOperator.setTenantName("tenant1");
        tenantOperator.setDataBackupDest("file:///backup/data");

        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        operator.startFullDataBackup();

        System.out.println("statements received by the server:");
        server.commands().forEach(command -> System.out.println("  " + command));

        // the server's record of the backup it ran
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_JOB_HISTORY (job_id, incarnation, tenant_id, backup_set_id, backup_type,"
                + " path, start_timestamp, end_timestamp, status, description)"
                + " VALUES (1, 1, 1002, 1, 'FULL', 'file:///backup/data', '2026-12-17 01:00:00', '2026-12-17 01:20:00', 'COMPLETED', 'nightly')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_SET_FILES (tenant_id, backup_set_id, min_restore_scn_display, output_bytes)"
                + " VALUES (1002, 1, '2026-12-17 01:19:00', 1048576)");
        System.out.println("data backup tasks:");
        operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder().build())
                .forEach(task -> System.out.println("  " + task));
    }
}
