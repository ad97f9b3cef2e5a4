/*
 * Covers the secondary backup operator on 3.x, the logical operator's cleanup of restore jobs, and
 * the parsing of option strings. The secondary operator reads the stored backup_backup_dest_option
 * and rewrites it whole with one key changed, in a fixed key order, while its list methods read
 * current and history job tables of the stub. The cleanup test seeds rows for three jobs across
 * several tables and checks that one job id is matched and removed exactly, leaving similar ids
 * alone.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.enums.LogSecondaryBackupMode;
import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.TenantJobProgress;
import com.veldevel.backup.core.obsdk.option.LogSecondaryBackupCheckPeriodOption;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.RecoveryWindowOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.stubs.ObServerStub;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Secondary backup; restore job cleanup.
 */
class SecondaryAndLogicalBackupTest {

    @Test
    void controlsSecondaryBackup() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // Stored secondary option with recovery_window first; the operator's rewrites below put
        // auto_delete_obsolete_backup first.
        server.jdbc().update("INSERT INTO GV$OB_PARAMETERS (tenant_id, scope, name, value) VALUES"
                + " (1, 'cluster', 'backup_backup_dest_option', 'recovery_window=7d&auto_delete_obsolete_backup=true')");
        PhysicalSecondaryBackupOperator operator = BackupObOperatorFactory.newPhysicalSecondaryBackupOperator(server);

        operator.setSecondaryBackupDestination("file:///s");
        operator.startDataSecondaryBackup();
        // Setting the check period adds log_archive_checkpoint_interval=5m to the stored keys, and
        // the next rewrite keeps it.
        operator.setLogSecondaryBackupCheckPeriod(LogSecondaryBackupCheckPeriodOption.ofMinute(5));
        // Only auto_delete_obsolete_backup changes; recovery_window and the 5m interval set just
        // before stay in the rewritten string.
        operator.updateSecondaryBackupDestOption(ObBackupBackupDestOption.builder().autoDeleteObsoleteBackup(false).build());
        // REAL_TIME maps to start backup archivelog, and SWITCH_PIECE to backup backuppiece all.
        operator.startLogSecondaryBackup(LogSecondaryBackupMode.REAL_TIME);
        operator.startLogSecondaryBackup(LogSecondaryBackupMode.SWITCH_PIECE);
        // Clearing first cancels the backupset copy, stops the archivelog copy and cancels the
        // backuppiece copy, and only then sets the destination to an empty string.
        operator.clearSecondaryBackupDestination();
        assertThrows(IllegalArgumentException.class,
                () -> operator.setLogSecondaryBackupCheckPeriod(LogSecondaryBackupCheckPeriodOption.ofMinute(90)));
        // An empty destination is refused through the setter, even though clearing writes one
        // itself.
        assertThrows(IllegalArgumentException.class, () -> operator.setSecondaryBackupDestination(""));
        assertEquals(List.of(
                "ALTER SYSTEM SET backup_backup_dest = ? [file:///s]",
                "alter system backup backupset all",
                "ALTER SYSTEM SET backup_backup_dest_option = ? [auto_delete_obsolete_backup=true&recovery_window=7d&log_archive_checkpoint_interval=5m]",
                "ALTER SYSTEM SET backup_backup_dest_option = ? [auto_delete_obsolete_backup=false&recovery_window=7d&log_archive_checkpoint_interval=5m]",
                "alter system start backup archivelog",
                "alter system backup backuppiece all",
                "alter system cancel backup backupset",
                "alter system stop backup archivelog",
                "alter system cancel backup backuppiece",
                "ALTER SYSTEM SET backup_backup_dest = ? []"), server.commands());
    }

    @Test
    void listsSecondaryBackupTasks() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // The stored destination carries a ?k=v query, which getBackupDest drops.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_BACKUPSET_JOB VALUES (2, 1, 1, 2, 'ALL', 'sys', 'DOING', 'file:///s?k=v')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_BACKUPSET_TASK VALUES (2, 1, 1, 2, 'D', '2026-01-02 00:00:00', NULL, 'DOING')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_BACKUPSET_JOB_HISTORY VALUES (1, 1, 1, 1, 'ALL', 'sys', 'COMPLETED', 'file:///s')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY VALUES"
                + " (1, 1, 1, 1, 'D', '2026-01-01 00:00:00', '2026-01-01 01:00:00', 'COMPLETED')");
        // One archivelog copy row whose backup piece id is 4.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_BACKUP_ARCHIVELOG VALUES (1, 3, 1, 'DOING', 1, 4, '2026-01-01 00:00:00', NULL)");
        PhysicalSecondaryBackupOperator operator = BackupObOperatorFactory.newPhysicalSecondaryBackupOperator(server);

        // The list covers running job 2 from the job table and job 1 from history, running first.
        List<ObDataSecondaryBackupTask> tasks = operator.listClusterDataSecondaryBackupTasks(ObBackupTaskQueryParam.builder().build());
        assertEquals(List.of(2L, 1L), tasks.stream().map(ObDataSecondaryBackupTask::getJobId).collect(Collectors.toList()));
        assertEquals("file:///s", tasks.get(0).getBackupDest());
        assertEquals(List.of(1L), operator.listClusterDataSecondaryBackupHistoryTasks(ObBackupTaskQueryParam.builder().build())
                .stream().map(ObDataSecondaryBackupTask::getBackupSetId).collect(Collectors.toList()));
        assertEquals(4L, operator.listClusterLogSecondaryBackupTasks(ObLogBackupTaskQueryParam.builder().build()).get(0).getBackupPieceId());
        // With no piece file rows there is no maximum, so the Optional is empty rather than zero.
        assertTrue(operator.getMaxSecondaryBackupPieceId().isEmpty());
        // Piece 6 is still ACTIVE and piece 7 has copy_id 0, so among these only FROZEN piece 5
        // with copy 1 counts.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_PIECE_FILES (tenant_id, backup_piece_id, copy_id, status, file_status)"
                + " VALUES (1, 5, 1, 'FROZEN', 'AVAILABLE'), (1, 6, 1, 'ACTIVE', 'AVAILABLE'), (1, 7, 0, 'FROZEN', 'AVAILABLE')");
        assertEquals(5L, operator.getMaxSecondaryBackupPieceId().get());
    }

    @Test
    void cleansUpDirtyRestoreJob() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // Job 12 matches tenant t_new and job_id=12 in its text; job 13 names job_id=12 but
        // another tenant, and job 120 has the right tenant but an id that only starts with 12.
        server.jdbc().update("INSERT INTO __all_rootservice_job VALUES"
                + " (12, 1, 'RESTORE_TENANT', 'INPROGRESS', 40, 'ALTER SYSTEM RESTORE TENANT t_new FROM t1 WITH restore_job_id=0&job_id=12'),"
                + " (13, 1, 'RESTORE_TENANT', 'INPROGRESS', 10, 'ALTER SYSTEM RESTORE TENANT t_other FROM t1 WITH job_id=12'),"
                + " (120, 1, 'RESTORE_TENANT', 'INPROGRESS', 70, 'ALTER SYSTEM RESTORE TENANT t_new FROM t1 WITH job_id=120')");
        // Each restore table gets all three ids, so the deletion can be checked to spare 13 and
        // 120.
        for (String table : List.of("__all_restore_job", "__all_restore_task", "__all_restore_job_history")) {
            server.jdbc().update("INSERT INTO " + table + " (job_id) VALUES (12), (13), (120)");
        }
        LogicalBackupOperator operator = BackupObOperatorFactory.newLogicalBackupOperator(server);

        // Both the tenant name and the exact job id must match, so only row 12 comes back, with
        // its progress 40 and its job type.
        List<TenantJobProgress> jobs = operator.getRestoreJobList("t_new", 12L);
        assertEquals(1, jobs.size());
        assertEquals(40L, jobs.get(0).getProgress());
        assertEquals("RESTORE_TENANT", jobs.get(0).getJobType());
        // Removes job 12 from the three restore tables and the rootservice job table alike.
        operator.deleteDirtyRestoreJob(12L);
        for (String table : List.of("__all_restore_job", "__all_restore_task", "__all_restore_job_history", "__all_rootservice_job")) {
            assertEquals(List.of(13L, 120L), server.jdbc().queryForList("SELECT job_id FROM " + table, Long.class));
        }
        // A null tenant name throws NullPointerException.
        assertThrows(NullPointerException.class, () -> operator.getRestoreJobList(null, 12L));
    }

    @Test
    void parsesAndRebuildsOptionStrings() {
        // Keys arrive with the interval first and an upper-case unit; build emits recovery_window
        // first and lowers the unit to 2h.
        ObBackupBackupDestOption option = ObBackupBackupDestOption.from("log_archive_checkpoint_interval=2H&recovery_window=3d");
        assertEquals("recovery_window=3d&log_archive_checkpoint_interval=2h", option.build());
        assertEquals(RecoveryWindowOption.builder().value(3L).build(), option.getRecoveryWindow());
        // A null string parses to an option with no keys, which builds to an empty string.
        assertEquals("", ObBackupBackupDestOption.from(null).build());
        assertEquals("10s", LogSecondaryBackupCheckPeriodOption.from("10S").toString());
        // Without a recovery window the delete policy falls back to 7 days, rendered as 7d.
        assertEquals("7d", ObBackupDeletePolicyOption.builder().build().getRecoveryWindowWithUnit());
        assertEquals("30d", ObBackupDeletePolicyOption.builder().recoveryWindow(30L).build().getRecoveryWindowWithUnit());
    }
}
