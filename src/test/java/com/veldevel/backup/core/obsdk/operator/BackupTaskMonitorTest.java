/*
 * Tests data and log backup task monitoring through the factory's PhysicalBackupOperator. On 3.x
 * tasks are merged from the current task table and its history, and log rounds come from the
 * archivelog summary. On 4.x tasks come from the jobs view and its history, progress from
 * CDB_OB_BACKUP_TASKS, and log rounds from CDB_OB_ARCHIVELOG_SUMMARY. Rows are timed relative to
 * NOW(), so the hour, day, minute and second thresholds give fixed results. The tests check status
 * mapping, newest-first ordering, filters, zero-based paging, per-tenant latest selection and
 * progress computed by BackupProgressHandler.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.model.page.Pageable;
import com.veldevel.backup.core.model.progress.BackupProgressHandler;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.stubs.ObServerStub;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Data and log backup task monitoring through the factory's operator, on both server lines.
 */
class BackupTaskMonitorTest {

    /**
     * Projects tasks to backup set ids for order-sensitive asserts.
     */
    private static List<Long> setIds(List<ObDataBackupTask> tasks) {
        return tasks.stream().map(ObDataBackupTask::getBackupSetId).collect(Collectors.toList());
    }

    @Test
    void monitorsTasksOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        String columns = "(incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_level, snapshot_version,"
                + " start_time, end_time, status, result, partition_count, finish_partition_count)";
        // Set 4 has been running for three hours, with 3 of 8 partitions finished.
        server.jdbc().update("INSERT INTO __all_virtual_backup_task " + columns + " VALUES"
                + " (1, 1, 4, 'I', 'file:///b', 'CLUSTER', 1700000000000000, DATEADD(HOUR, -3, NOW()), NULL, 'DOING', 0, 8, 3)");
        // Sets 1 and 2 finished 11 and 9 days ago. Set 3 is FINISH with result -4012. Set 6
        // belongs to tenant 1002.
        server.jdbc().update("INSERT INTO __all_backup_task_history " + columns + " VALUES"
                + " (1, 1, 1, 'D', 'file:///b', 'CLUSTER', 1700000000000000, DATEADD(DAY, -12, NOW()), DATEADD(DAY, -11, NOW()), 'FINISH', 0, 8, 8),"
                + " (1, 1, 2, 'D', 'file:///b', 'CLUSTER', 1700000000000000, DATEADD(DAY, -10, NOW()), DATEADD(DAY, -9, NOW()), 'FINISH', 0, 8, 8),"
                + " (1, 1, 3, 'I', 'file:///b', 'CLUSTER', 1700000000000000, DATEADD(HOUR, -6, NOW()), DATEADD(HOUR, -5, NOW()), 'FINISH', -4012, 8, 2),"
                + " (1, 1002, 6, 'D', 'file:///b', 'CLUSTER', 1700000000000000, DATEADD(HOUR, -8, NOW()), DATEADD(HOUR, -7, NOW()), 'FINISH', 0, 8, 8)");
        // Tenant 1 has round 1 stopped and round 2 running; tenant 1002 also has a running round.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_ARCHIVELOG_SUMMARY VALUES"
                + " (1, 1, 1, '2026-01-01 00:00:00', '2026-01-02 00:00:00', 'STOP', 'file:///b/r1'),"
                + " (1, 2, 1, '2026-01-03 00:00:00', '2026-01-04 00:00:00', 'DOING', 'file:///b/r2'),"
                + " (1, 2, 1002, '2026-01-03 00:00:00', '2026-01-04 00:00:00', 'DOING', 'file:///b/t')");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        List<ObDataBackupTask> all = operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder().build());
        // Tenant 1's tasks are merged from both tables and ordered by start time, newest first;
        // tenant 1002's set 6 is absent.
        assertEquals(List.of(4L, 3L, 2L, 1L), setIds(all));
        // DOING maps to RUNNING, FINISH with a nonzero result to FAILED, and FINISH with result 0
        // to COMPLETED.
        assertEquals(List.of("RUNNING", "FAILED", "COMPLETED", "COMPLETED"),
                all.stream().map(ObDataBackupTask::getStatus).collect(Collectors.toList()));
        // Progress is finished over total partitions, 3/8, formatted with two decimals as 37.50.
        assertEquals("37.50", BackupProgressHandler.calcProgress(all.get(0)).getProgress());
        assertEquals(List.of(3L), setIds(operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder()
                .statusList(List.of("FAILED")).build())));
        // Pages are zero-based: page 1 of size 1 is the second task, set 3.
        assertEquals(List.of(3L), setIds(operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder()
                .pageable(Pageable.builder().pageNumber(1).pageSize(1).build()).build())));
        // The per-tenant listing returns tenant 1002's set 6, not the cluster sets.
        assertEquals(List.of(6L), setIds(operator.listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam.builder().build())));
        assertEquals(List.of(4L), setIds(operator.listClusterRunningDataBackupTasks()));
        // The argument is a window in hours: set 3 failed five to six hours ago, so 6 catches it
        // and 4 does not.
        assertEquals(List.of(3L), setIds(operator.listClusterFailedDataBackupTasks(6)));
        assertTrue(operator.listClusterFailedDataBackupTasks(4).isEmpty());
        // Only the newest successful task is checked against the day limit: set 2 finished 9 days
        // ago and is older than 7 days, while 10 gives nothing even though set 1 finished 11 days
        // ago.
        assertEquals(List.of(2L), setIds(operator.listClusterTooOldSuccessfulDataBackupTasks(7)));
        assertTrue(operator.listClusterTooOldSuccessfulDataBackupTasks(10).isEmpty());
        // The threshold is in minutes: set 4 has run 180 minutes, which exceeds 120.
        assertEquals(List.of(4L), setIds(operator.listTimeoutDataBackupTasks(120)));
        assertEquals(List.of(4L), setIds(operator.listLatestClusterDataBackupTasks()));
        // Set 2 is the newest 'D' task, since sets 4 and 3 are 'I'.
        assertEquals(2L, operator.getLatestClusterFullDataBackupTask().get().getBackupSetId());
        assertEquals(List.of(2L), setIds(operator.listLatestClusterSuccessfulFullDataBackupTasks()));

        // The latest round is round 2, and it carries that round's destination.
        ObLogBackupTask latest = operator.getLatestClusterLogBackupTask(ObLogBackupTaskQueryParam.builder().build()).get();
        assertEquals(2L, latest.getLogArchiveRound());
        assertEquals("file:///b/r2", latest.getBackupDest());
        assertEquals(1002L, operator.getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam.builder()
                .obTenantId(1002L).build()).get().getTenantId());
        // The limit is in seconds: one round lags more than an hour, and none lags
        // Integer.MAX_VALUE seconds.
        assertEquals(1, operator.listLongDelayLogBackupTasks(3600).size());
        assertTrue(operator.listLongDelayLogBackupTasks(Integer.MAX_VALUE).isEmpty());
    }

    @Test
    void sumsPartitionsPerBackupSetOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // Tenants 1 and 1001 each hold a cluster-level row for set 15, with 3 of 6 and 2 of 4
        // partitions done. Set 22 is a running tenant-level task, and set 21 is a finished
        // tenant-level task.
        server.jdbc().update("INSERT INTO __all_virtual_backup_task (tenant_id, backup_set_id, backup_level, start_time, status,"
                + " partition_count, finish_partition_count) VALUES (1, 15, 'CLUSTER', DATEADD(HOUR, -2, NOW()), 'DOING', 6, 3),"
                + " (1001, 15, 'CLUSTER', DATEADD(HOUR, -2, NOW()), 'DOING', 4, 2), (1002, 22, 'TENANT', DATEADD(HOUR, -1, NOW()), 'DOING', 8, 1),"
                + " (1002, 21, 'TENANT', DATEADD(HOUR, -5, NOW()), 'FINISH', 8, 8)");
        // a finished tenant-level task is listed once, from the history
        server.jdbc().update("INSERT INTO __all_backup_task_history (tenant_id, backup_set_id, backup_level, start_time, status, result,"
                + " partition_count, finish_partition_count, output_bytes) VALUES (1002, 21, 'TENANT', DATEADD(HOUR, -5, NOW()), 'FINISH', 0, 8, 8, 1024)");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        List<ObDataBackupTask> running = operator.listClusterRunningDataBackupTasks();
        // The running list shows set 15 once, and set 22 is not in it.
        assertEquals(List.of(15L), setIds(running));
        // The set 15 rows are summed: 5 of 10 partitions gives 50.00.
        assertEquals("50.00", BackupProgressHandler.calcProgress(running.get(0)).getProgress());
        List<ObDataBackupTask> all = operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder().build());
        // Ordered by start, newest first: 22 (one hour), 15 (two hours), 21 (five hours). Set 15's
        // partition count is the summed 10.
        assertEquals(List.of(22L, 15L, 21L), setIds(all));
        assertEquals(List.of(8L, 10L, 8L), all.stream().map(ObDataBackupTask::getPartitionCount).collect(Collectors.toList()));
        assertEquals("COMPLETED", all.get(2).getStatus());
    }

    @Test
    void monitorsTasksOn4x() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        String columns = "(job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, status, description";
        // Jobs 4, 5 and 6 belong to three different tenants and started 3 hours, 1 hour and 90
        // minutes ago; job 9 belongs to tenant 1.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_JOBS " + columns + ") VALUES"
                + " (4, 1, 1002, 4, 'INC', 'file:///b', DATEADD(HOUR, -3, NOW()), 'DOING', 'inc'),"
                + " (5, 1, 1004, 5, 'FULL', 'file:///b', DATEADD(HOUR, -1, NOW()), 'INIT', 'full'),"
                + " (6, 1, 1006, 6, 'FULL', 'file:///b', DATEADD(MINUTE, -90, NOW()), 'DOING', 'full'),"
                + " (9, 1, 1, 9, 'FULL', 'file:///b', DATEADD(HOUR, -3, NOW()), 'DOING', 'sys')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_JOB_HISTORY " + columns + ", end_timestamp) VALUES"
                + " (1, 1, 1002, 1, 'FULL', 'file:///b', DATEADD(DAY, -12, NOW()), 'COMPLETED', 'old', DATEADD(DAY, -11, NOW())),"
                + " (2, 1, 1002, 2, 'FULL', 'file:///b', DATEADD(DAY, -10, NOW()), 'COMPLETED', 'full', DATEADD(DAY, -9, NOW())),"
                + " (3, 1, 1002, 3, 'INC', 'file:///b', DATEADD(HOUR, -6, NOW()), 'FAILED', 'inc', DATEADD(HOUR, -5, NOW()))");
        // Stored progress for tenant 1002's set 4, which calcProgress returns as is.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_TASKS VALUES (1002, 4, '42.00')");
        // Tenant 1003's row has null SCNs and empty display strings.
        server.jdbc().update("INSERT INTO CDB_OB_ARCHIVELOG_SUMMARY VALUES"
                + " (1, 1, 1002, 'file:///l', 1700000000000000000, '2023-11-14 22:13:20', 1700000000000000000, '2023-11-14 22:13:20', 'STOP'),"
                + " (1, 2, 1002, 'file:///l', 1700000000000000000, '2023-11-14 22:13:20', 1700000000000000000, '2023-11-14 22:13:20', 'DOING'),"
                + " (1, 1, 1003, 'file:///m', NULL, '', NULL, '', 'DOING')");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        List<ObDataBackupTask> all = operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder().build());
        // Tenant 1's job 9 is excluded, and the rest come newest start first: 5 (1h), 6 (90m), 4
        // (3h), then the history rows.
        assertEquals(List.of(5L, 6L, 4L, 3L, 2L, 1L), setIds(all));
        // Index 2 is set 4, whose progress comes from the seeded task row, not from partition
        // counts.
        assertEquals("42.00", BackupProgressHandler.calcProgress(all.get(2)).getProgress());
        // The description filter keeps both "inc" jobs, running or finished.
        assertEquals(List.of(4L, 3L), setIds(operator.listClusterDataBackupTasks(ObBackupTaskQueryParam.builder()
                .description("inc").build())));
        // INIT counts as running alongside DOING.
        assertEquals(List.of(5L, 6L, 4L), setIds(operator.listClusterRunningDataBackupTasks()));
        assertEquals(List.of(3L), setIds(operator.listClusterFailedDataBackupTasks(6)));
        assertTrue(operator.listClusterFailedDataBackupTasks(4).isEmpty());
        assertEquals(List.of(2L), setIds(operator.listClusterTooOldSuccessfulDataBackupTasks(7)));
        // With 120 minutes, job 4 at 180 minutes is reported and job 6 at 90 is not.
        assertEquals(List.of(4L), setIds(operator.listTimeoutDataBackupTasks(120)));
        // One latest job per tenant: 1004, 1006 and 1002, newest first.
        assertEquals(List.of(5L, 6L, 4L), setIds(operator.listLatestClusterDataBackupTasks()));
        assertEquals(List.of(2L), setIds(operator.listLatestClusterSuccessfulFullDataBackupTasks()));
        // For one tenant, running and historical jobs are listed together, newest first.
        assertEquals(List.of(4L, 3L, 2L, 1L), setIds(operator.listTenantDataBackupTasks(ObTenantBackupTaskQueryParam.builder()
                .obTenantId(1002L).build())));

        List<ObLogBackupTask> latest = operator.listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam.builder().build());
        // One latest round per tenant: round 2 of tenant 1002 and the round of tenant 1003.
        assertEquals(2, latest.size());
        ObLogBackupTask tenantTask = operator.getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam.builder()
                .obTenantId(1002L).build()).get();
        assertEquals(2L, tenantTask.getLogArchiveRound());
        // The max next time is parsed from the display string, as a Timestamp.
        assertEquals("2023-11-14 22:13:20.0", tenantTask.getMaxNextTime().toString());
        // Only tenant 1002 lags more than an hour; tenant 1003, with null SCNs, is not reported.
        assertEquals(List.of(1002L), operator.listLongDelayLogBackupTasks(3600).stream()
                .map(ObLogBackupTask::getTenantId).collect(Collectors.toList()));
        assertEquals(Collections.emptyList(), operator.listLongDelayLogBackupTasks(Integer.MAX_VALUE));
    }
}
