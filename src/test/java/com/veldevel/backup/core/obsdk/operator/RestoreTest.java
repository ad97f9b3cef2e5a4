/*
 * Runs restore, table recovery, preview, restore source and standby activation through the
 * version-picked operator, then lists restore tasks from seeded stub tables and turns them into
 * progress figures with RestoreProgressHandler. On 3.x the restore point goes out as local
 * wall-clock text, and the with string joins cluster name, cluster id and pool list; on 4.x the
 * point goes out as an SCN and destinations are bound values. One ObRestoreOption builder is
 * reused across calls, so each call inherits every earlier setting unless the test clears it with
 * null. The last test drives a bare task through several statuses to show how progress follows
 * per-stage bands.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.model.progress.RestoreProgressHandler;
import com.veldevel.backup.core.model.progress.RestoreProgressHandler.RestoreProgress;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.stubs.ObServerStub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Restore, recover table, preview, restore source, standby activation and restore task lists,
 * with their progress, on both server lines.
 */
class RestoreTest {

    /**
     * Fixed restore point with a +08:00 offset and 6000 nanoseconds, which the 3.x text shows as
     * .000006 and the 4.x SCN shows as its trailing 006000.
     */
    private static final OffsetDateTime UNTIL = OffsetDateTime.of(2026, 1, 2, 3, 4, 5, 6000, ZoneOffset.ofHours(8));

    /**
     * Reduces tasks to their job ids so that list order and filtering can be asserted in one
     * comparison.
     */
    private static List<Long> jobIds(List<ObRestoreTask> tasks) {
        return tasks.stream().map(ObRestoreTask::getJobId).collect(Collectors.toList());
    }

    @Test
    void restoresOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // Preview rows on 3.x come from this stub table; the first row's backup type is read back
        // below.
        server.jdbc().update("INSERT INTO __stub_restore_preview VALUES ('FULL', '1', '0', 'file:///b/backup_set_1')");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        ObRestoreOption.ObRestoreOptionBuilder option = ObRestoreOption.builder().destinationTenantName("t_new")
                .sourceTenantName("t1").restoreOffsetDateTime(UNTIL).backupClusterName("c1").backupObClusterId(7L)
                .resourcePoolList("p1");

        // A backup destination adds an at ? clause ahead of until; the next call clears it and
        // gets no at clause.
        operator.restore(option.backupDestination("file:///b").build());
        // A white list puts the quoted table first and the tenant after for, as in restore
        // `db1`.`t1` for `t_new`; it is cleared again before the preview.
        operator.restore(option.backupDestination(null).whiteList("`db1`.`t1`").build());
        // Preview appends the preview keyword to the plain restore statement and returns the
        // stub's preview rows.
        assertEquals("FULL", operator.restorePreview(option.whiteList(null).preview(true).build()).get(0).getBackupType());
        operator.addRestoreSource("file:///s");
        operator.clearRestoreSource();
        // A missing destination tenant throws NullPointerException before anything is sent, so the
        // log still has five entries.
        assertThrows(NullPointerException.class, () -> operator.restore(option.destinationTenantName(null).build()));
        assertEquals(List.of(
                "alter system restore `t_new` from `t1` at ? until ? with ? [file:///b, 2026-01-02 03:04:05.000006, backup_cluster_name=c1&backup_cluster_id=7&pool_list=p1]",
                "alter system restore `db1`.`t1` for `t_new` from `t1` until ? with ? [2026-01-02 03:04:05.000006, backup_cluster_name=c1&backup_cluster_id=7&pool_list=p1]",
                "alter system restore `t_new` from `t1` until ? with ? preview [2026-01-02 03:04:05.000006, backup_cluster_name=c1&backup_cluster_id=7&pool_list=p1]",
                "alter system add restore source ? [file:///s]",
                "alter system clear restore source"), server.commands());

        server.jdbc().update("INSERT INTO __all_restore_progress (job_id, tenant_id, tenant_name, status, start_time,"
                + " partition_count, finish_partition_count, backup_cluster_name) VALUES"
                + " (2, 1002, 't_new', 'RESTORE_USER_REPLICA', '2026-01-03 00:00:00', 60, 30, 'c1')");
        // The running task takes its backup destination from this key-value row for job 2, since
        // its progress row has no backup_dest column.
        server.jdbc().update("INSERT INTO __all_restore_info VALUES (2, 'backup_dest', 'file:///b')");
        server.jdbc().update("INSERT INTO __all_restore_history (job_id, tenant_id, tenant_name, status, start_time, backup_dest)"
                + " VALUES (1, 1001, 't_old', 'RESTORE_SUCCESS', '2026-01-01 00:00:00', 'file:///a')");
        // An empty query param returns both history job 1 and running job 2, with the history job
        // first on 3.x.
        List<ObRestoreTask> tasks = operator.listRestoreTasks(ObRestoreTaskQueryParam.builder().build());
        assertEquals(List.of(1L, 2L), jobIds(tasks));
        ObRestoreTask running = operator.getRestoreTaskByJobId(2L).get();
        assertEquals("t_new", running.getRestoreTenantName());
        assertEquals("file:///b", running.getBackupDest());
        // RESTORE_USER_REPLICA with 30 of 60 partitions finished gives 65.50: the stage picks the
        // band and the finished share places the value inside it.
        assertEquals("65.50", RestoreProgressHandler.calcProgress(running).getDataRestoreProgress());
        // Filtering by tenant name leaves only history job 1, whose tenant is t_old.
        assertEquals(List.of(1L), jobIds(operator.listRestoreTasks(ObRestoreTaskQueryParam.builder()
                .restoreTenantName("t_old").build())));
        // No recover-table rows are seeded on 3.x, so the list is empty.
        assertTrue(operator.listRecoverTableTasks(ObRecoverTableTaskQueryParam.builder().build()).isEmpty());
    }

    @Test
    void restoresOn4x() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        ObRestoreOption.ObRestoreOptionBuilder option = ObRestoreOption.builder().destinationTenantName("t_new")
                .dataBackupDestination("file:///d").restoreOffsetDateTime(UNTIL).resourcePoolList("p1");

        // On 4.x the log archive and data destinations share one bound value, log first and
        // comma-joined; the restore method joins pool_list in the with string, and the description
        // gets its own clause.
        operator.restore(option.logArchiveDestination("file:///l").restoreMethod(RestoreMethod.quick).description("r1").build());
        // Clearing the log destination and method leaves only pool_list, and a key path adds with
        // key from ? encrypted by ?, binding the path and then the password.
        operator.restore(option.logArchiveDestination(null).restoreMethod(null).backupKeyPath("file:///k").backupPassword("pw").build());
        // Clearing the key path drops the key clause even though the password is still set, and a
        // null description drops that clause; recover table names the target after to tenant.
        operator.recoverTable(option.backupKeyPath(null).tableList("`db1`.`t1`").description(null).build());
        operator.activateStandbyTenant("t_standby");
        // Without a data destination the restore throws NullPointerException and sends nothing.
        assertThrows(NullPointerException.class, () -> operator.restore(option.dataBackupDestination(null).build()));
        // Preview throws on 4.x, so the log keeps its four entries.
        assertThrows(RuntimeException.class, () -> operator.restorePreview(option.build()));
        // Each 4.x until clause is UNTIL in epoch nanoseconds: 1767294245 seconds followed by
        // 000006000 for the 6000 nanoseconds.
        assertEquals(List.of(
                "alter system restore `t_new` from ? until SCN=1767294245000006000 with ? description = ? [file:///l,file:///d, pool_list=p1&method=quick, r1]",
                "alter system restore `t_new` from ? until SCN=1767294245000006000 with ? with key from ? encrypted by ? description = ? [file:///d, pool_list=p1, file:///k, pw, r1]",
                "alter system recover table `db1`.`t1` to tenant `t_new` from ? until SCN=1767294245000006000 with ? [file:///d, pool_list=p1]",
                "alter system activate standby tenant ? [t_standby]"), server.commands());

        // The 4.x progress figure is read from restore_progress as stored, here 40.00.
        server.jdbc().update("INSERT INTO CDB_OB_RESTORE_PROGRESS (job_id, tenant_id, restore_tenant_name, restore_tenant_id,"
                + " restore_scn_display, recover_scn_display, start_timestamp, status, restore_progress, description) VALUES"
                + " (5, 1, 't_new', 1004, '2026-01-02 03:04:05', '2026-01-02 01:00:00', '2026-01-03 00:00:00', 'RESTORE_WAIT_LS', '40.00', 'r1')");
        // A finished SUCCESS job in history; its description r0 is the only one that matches the
        // filter below.
        server.jdbc().update("INSERT INTO CDB_OB_RESTORE_HISTORY (job_id, tenant_id, restore_tenant_name, start_timestamp,"
                + " finish_timestamp, status, description) VALUES (4, 1, 't_old', '2026-01-01 00:00:00', '2026-01-01 02:00:00', 'SUCCESS', 'r0')");
        // Two active recover-table jobs with different targets and descriptions, so each filter
        // below keeps a different subset.
        server.jdbc().update("INSERT INTO CDB_OB_RECOVER_TABLE_JOBS (tenant_id, job_id, start_timestamp, status, target_tenant_name,"
                + " table_list, description) VALUES (1, 9, '2026-01-04 00:00:00', 'DOING', 't_new', '`db1`.`t1`', 'rt'),"
                + " (1, 10, '2026-01-05 00:00:00', 'DOING', 't_x', '`db2`.`t2`', 'other')");
        server.jdbc().update("INSERT INTO CDB_OB_RECOVER_TABLE_JOB_HISTORY (tenant_id, job_id, start_timestamp, status, description)"
                + " VALUES (1, 8, '2026-01-02 00:00:00', 'COMPLETED', 'rt'), (1, 7, '2026-01-01 00:00:00', 'COMPLETED', 'old')");
        // 4.x lists running job 5 before history job 4, the reverse of the 3.x order above.
        assertEquals(List.of(5L, 4L), jobIds(operator.listRestoreTasks(ObRestoreTaskQueryParam.builder().build())));
        assertEquals(List.of(4L), jobIds(operator.listRestoreTasks(ObRestoreTaskQueryParam.builder().description("r0").build())));
        ObRestoreTask running = operator.getRestoreTaskByJobId(5L).get();
        // RESTORE_WAIT_LS counts as a running status.
        assertTrue(PhysicalRestoreTaskStatus.fromValue(running.getStatus()).isRunning());
        RestoreProgress progress = RestoreProgressHandler.calcProgress(running);
        assertEquals("40.00", progress.getDataRestoreProgress());
        // Log restore progress is 0 here, and the current restore time is copied from the task.
        assertEquals("0", progress.getLogRestoreProgress());
        assertEquals(running.getRestoreCurrentTimestamp(), progress.getRestoreCurrentTime());
        // A finished history task gives null data progress, like the RESTORE_FAIL case in the last
        // test.
        assertNull(RestoreProgressHandler.calcProgress(operator.getRestoreTaskByJobId(4L).get()).getDataRestoreProgress());
        assertEquals("`db1`.`t1`", operator.listRecoverTableTasks(ObRecoverTableTaskQueryParam.builder()
                .targetTenantName("t_new").build()).get(0).getTableList());
        // Description rt matches running job 9 and history job 8, so the filter spans both tables,
        // while job 7 with description old is dropped.
        assertEquals(List.of(9L, 8L), operator.listRecoverTableTasks(ObRecoverTableTaskQueryParam.builder().description("rt").build())
                .stream().map(ObRecoverTableTask::getJobId).collect(Collectors.toList()));
        // A start time one day after UNTIL keeps only jobs 9 and 10, which start later; both
        // history rows start earlier, and job 10 comes first.
        assertEquals(List.of(10L, 9L), operator.listRecoverTableTasks(ObRecoverTableTaskQueryParam.builder()
                .startTime(UNTIL.plusDays(1)).build()).stream().map(ObRecoverTableTask::getJobId).collect(Collectors.toList()));
    }

    @Test
    void restoreProgressFollowsStageBands() {
        ObRestoreTask task = new ObRestoreTask();
        task.setStatus("RESTORE_REBUILD_INDEX");
        // RESTORE_REBUILD_INDEX is a late stage and gives 91.00 without any partition counts.
        assertEquals("91.00", RestoreProgressHandler.calcProgress(task).getDataRestoreProgress());
        task.setStatus("RESTORE_SYS_REPLICA");
        // RESTORE_SYS_REPLICA with no counts sits at the bottom of its band, 5.00.
        assertEquals("5.00", RestoreProgressHandler.calcProgress(task).getDataRestoreProgress());
        task.setPartitionCount(10L);
        task.setFinishPartitionCount(10L);
        // With 10 of 10 partitions finished the same stage reaches 20.00, so the counts move the
        // value within the stage's band.
        assertEquals("20.00", RestoreProgressHandler.calcProgress(task).getDataRestoreProgress());
        task.setStatus("RESTORE_FAIL");
        // A failed status yields no data progress at all rather than zero.
        assertNull(RestoreProgressHandler.calcProgress(task).getDataRestoreProgress());
    }
}
