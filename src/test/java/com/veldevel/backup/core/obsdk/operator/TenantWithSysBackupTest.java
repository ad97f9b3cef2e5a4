/*
 * Exercises the operator that manages one tenant's backup while connected as sys, on a 4.2 server
 * stub. The helper fixes the tenant name to t1, and every tenant-scoped statement binds that name
 * as its last value, while the reads take an explicit tenant id and look it up in the CDB views
 * seeded per test. The statement test records each call in order, and the last test shows invalid
 * input refused before the stub sees any statement.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.enums.NodeType;
import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.model.ObBackupStorageInfo;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.stubs.ObServerStub;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Backup of one tenant through the sys tenant.
 */
class TenantWithSysBackupTest {

    /**
     * The tenant name must be set before use because the statements bind it; here it is t1.
     */
    private static PhysicalTenantWithSysBackupOperator operator(ObServerStub server) {
        PhysicalTenantWithSysBackupOperator operator = BackupObOperatorFactory.newPhysicalTenantWithSysBackupOperator(server);
        operator.setTenantName("t1");
        return operator;
    }

    @Test
    void readsTenantBackupState() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // Archive destination and state are separate name-value rows for tenant 1002.
        server.jdbc().update("INSERT INTO CDB_OB_ARCHIVE_DEST (tenant_id, name, value) VALUES (1002, 'path', 'file:///l'), (1002, 'state', 'ENABLE')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_PARAMETER VALUES (1002, 'data_backup_dest', 'file:///d')");
        // Storage info holds a key destination and a data destination for 1002, and only a data
        // destination for 1003.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_STORAGE_INFO (tenant_id, path, dest_id, dest_type) VALUES"
                + " (1002, 'file:///k', 3, 'backup_key'), (1002, 'file:///d', 1, 'backup_data'), (1003, 'file:///e', 1, 'backup_data')");
        server.jdbc().update("INSERT INTO CDB_OB_ARCHIVELOG_SUMMARY (incarnation, round_id, tenant_id, path, checkpoint_scn, status)"
                + " VALUES (1, 1, 1002, 'file:///l', 1700000000000000000, 'STOP'), (1, 2, 1002, 'file:///l', 1700000000000000000, 'DOING')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_JOB_HISTORY (job_id, tenant_id, backup_set_id, start_timestamp, status, description)"
                + " VALUES (1, 1002, 1, '2026-01-01 00:00:00', 'COMPLETED', 'a'), (2, 1002, 2, '2026-01-02 00:00:00', 'COMPLETED', 'b')");
        PhysicalTenantWithSysBackupOperator operator = operator(server);

        assertEquals(Optional.of("file:///l"), operator.getLogArchiveDest(1002L));
        assertEquals(Optional.of("ENABLE"), operator.getLogArchiveState(1002L));
        assertEquals(Optional.of("file:///d"), operator.getDataBackupDest(1002L));
        // The TDE destination is the backup_key storage row, not the data row.
        assertEquals(Optional.of("file:///k"), operator.getTdeBackupDest(1002L));
        // Tenant 1003 has a backup_data storage row but no data_backup_dest parameter, so the data
        // destination comes from the parameter table and is empty; with no backup_key row the TDE
        // one is empty too.
        assertTrue(operator.getDataBackupDest(1003L).isEmpty());
        assertTrue(operator.getTdeBackupDest(1003L).isEmpty());
        // Of rounds 1 (STOP) and 2 (DOING) on the same path, round 2 is returned.
        assertEquals(2L, operator.getTenantLogBackupTask(ObTenantLogBackupTaskQueryParam.builder().obTenantId(1002L).build())
                .get().getLogArchiveRound());
        // Without a description the newer backup set 2 comes back; with description a, set 1.
        assertEquals(2L, operator.getTenantDataBackupTask(ObTenantBackupTaskQueryParam.builder().obTenantId(1002L).build())
                .get().getBackupSetId());
        assertEquals(1L, operator.getTenantDataBackupTask(ObTenantBackupTaskQueryParam.builder().obTenantId(1002L)
                .description("a").build()).get().getBackupSetId());
        // No history rows exist for 1003, so the Optional is empty.
        assertTrue(operator.getTenantDataBackupTask(ObTenantBackupTaskQueryParam.builder().obTenantId(1003L).build()).isEmpty());
        List<ObBackupStorageInfo> infos = operator.listBackupStorageInfo(ObBackupStorageInfoQueryParam.builder()
                .tenantId(1002L).destType("backup_data").build());
        assertEquals(1, infos.size());
        assertEquals("file:///d", infos.get(0).getPath());
        // A null query param applies no filter and returns all three rows across both tenants.
        assertEquals(3, operator.listBackupStorageInfo(null).size());
    }

    @Test
    void sendsTenantBackupStatements() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // Resolves t1 to 1002 so that the delete policy seeded for 1002 is found.
        server.jdbc().update("INSERT INTO dba_ob_tenants VALUES (1002, 't1')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_POLICY VALUES (1002, 'default', '7d')");
        PhysicalTenantWithSysBackupOperator operator = operator(server);

        operator.setDataBackupDest("file:///d");
        // The archive path is wrapped as LOCATION=path before binding.
        operator.setLogArchiveDest("file:///l");
        // With a policy already present for 1002, enabling auto delete with a 3-day window drops
        // it and then adds a new one with 3d.
        operator.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().tenantId(1002L).autoDeleteExpiredBackup(true)
                .recoveryWindow(3L).build());
        // No policy exists for 1003, so nothing is dropped; the added window defaults to 7d, and
        // the tenant clause still binds t1, the operator's tenant name.
        operator.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().tenantId(1003L).autoDeleteExpiredBackup(true).build());
        // Leaving auto delete unset means only the drop is sent.
        operator.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().tenantId(1002L).build());
        operator.startLogBackup();
        // Suspend and resume set log_archive_dest_state to DEFER and ENABLE instead of issuing
        // archivelog statements.
        operator.suspendLogBackup();
        operator.resumeLogBackup();
        operator.stopLogBackup();
        operator.startFullBackup(ObBackupOption.builder().plusArchivelog(true).description("full").build());
        operator.startIncBackup(ObBackupOption.builder().build());
        // Runs the UPGRADE_ALL job for t1.
        operator.upgradeJob();
        operator.startTdeKeyBackup(TDEBackupOption.builder().backupKeyPath("file:///k").password("pw").build());
        // The tenant operator sets log_restore_concurrency for t1 alone, and 50 is within its
        // limit.
        operator.setRestoreThreadNumber(50L);
        // Takes no argument; the standby tenant is the operator's own t1.
        operator.activateStandbyTenant();
        operator.setLogBackupPeriod(LogArchiveCheckpointIntervalOption.from("30s"));
        operator.modifyZoneInfo(ZoneInfoModifyOption.builder().dimension(NodeType.IDC).zone("z1").value("idc1").build());
        // Each option becomes one MODIFY ZONE statement, sent in list order, with the dimension
        // name in the SQL and the zone and value bound.
        operator.batchModifyZoneInfo(List.of(
                ZoneInfoModifyOption.builder().dimension(NodeType.REGION).zone("z1").value("r1").build(),
                ZoneInfoModifyOption.builder().dimension(NodeType.IDC).zone("z2").value("idc2").build()));
        // 30 seconds goes out as archive_lag_target and reads back as 30s.
        assertEquals("30s", operator.getLogBackupPeriod().toString());
        assertEquals(List.of(
                "ALTER SYSTEM SET data_backup_dest = ? TENANT = ? [file:///d, t1]",
                "ALTER SYSTEM SET log_archive_dest = ? TENANT = ? [LOCATION=file:///l, t1]",
                "alter system drop delete backup policy = ? tenant = ? [default, t1]",
                "alter system add delete backup policy = ? recovery_window = ? tenant = ? [default, 3d, t1]",
                "alter system add delete backup policy = ? recovery_window = ? tenant = ? [default, 7d, t1]",
                "alter system drop delete backup policy = ? tenant = ? [default, t1]",
                "alter system archivelog tenant = ? [t1]",
                "ALTER SYSTEM SET log_archive_dest_state = ? TENANT = ? [DEFER, t1]",
                "ALTER SYSTEM SET log_archive_dest_state = ? TENANT = ? [ENABLE, t1]",
                "alter system noarchivelog tenant = ? [t1]",
                "alter system backup tenant = ? plus archivelog description = ? [t1, full]",
                "alter system backup incremental tenant = ? [t1]",
                "alter system run upgrade job \"UPGRADE_ALL\" tenant = ? [t1]",
                "alter system backup key tenant = ? to ? encrypted by ? [t1, file:///k, pw]",
                "alter system set log_restore_concurrency = ? tenant = ? [50, t1]",
                "alter system activate standby tenant ? [t1]",
                "ALTER SYSTEM SET archive_lag_target = ? TENANT = ? [30s, t1]",
                "ALTER SYSTEM MODIFY ZONE ? SET IDC=? [z1, idc1]",
                "ALTER SYSTEM MODIFY ZONE ? SET REGION=? [z1, r1]",
                "ALTER SYSTEM MODIFY ZONE ? SET IDC=? [z2, idc2]"), server.commands());
    }

    @Test
    void refusesInvalidOptionsBeforeSendingAnything() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        PhysicalTenantWithSysBackupOperator operator = operator(server);
        ZoneInfoModifyOption valid = ZoneInfoModifyOption.builder().dimension(NodeType.IDC).zone("z1").value("idc1").build();
        ZoneInfoModifyOption noZone = ZoneInfoModifyOption.builder().dimension(NodeType.IDC).zone(" ").value("idc2").build();
        // The valid first entry is not sent either, so the whole batch is checked before any
        // statement; a blank zone fails the check.
        assertThrows(IllegalArgumentException.class, () -> operator.batchModifyZoneInfo(List.of(valid, noZone)));
        // An empty batch is refused outright.
        assertThrows(IllegalArgumentException.class, () -> operator.batchModifyZoneInfo(List.of()));
        // ZONE is refused as a dimension, while IDC and REGION pass in the previous test.
        assertThrows(IllegalArgumentException.class, () -> operator.modifyZoneInfo(ZoneInfoModifyOption.builder()
                .dimension(NodeType.ZONE).zone("z1").value("v").build()));
        // 101 threads exceeds the tenant operator's limit, which 50 stays within.
        assertThrows(IllegalArgumentException.class, () -> operator.setRestoreThreadNumber(101L));
        // A negative recovery window is refused.
        assertThrows(IllegalArgumentException.class, () -> operator.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder()
                .recoveryWindow(-1L).build()));
        // None of the refusals above reached the stub.
        assertEquals(List.of(), server.commands());
    }
}
