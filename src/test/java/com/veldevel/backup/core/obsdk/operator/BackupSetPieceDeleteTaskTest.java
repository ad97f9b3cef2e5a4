/*
 * Tests PhysicalBackupOperator from BackupObOperatorFactory, which picks its tables by the stub's
 * server version. On 3.x backup sets and pieces come from microsecond timestamp columns, while on
 * 4.x they come from CDB_OB views with nanosecond SCNs plus display strings. The same calls are
 * checked on both lines: listing and counting backup sets with a file status filter, frozen piece
 * queries, piece lookup, the piece a backup set depends on, and delete tasks. A 4.5.1 stub also
 * covers the ordering, status filtering and zero-based paging of delete tasks.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.model.page.Pageable;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupSet;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;
import com.veldevel.backup.stubs.ObServerStub;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Backup sets, archive pieces and backup delete tasks, on both server lines.
 */
class BackupSetPieceDeleteTaskTest {

    /**
     * Projects each row to its id so list order can be asserted.
     */
    private static <T> List<Long> ids(List<T> rows, Function<T, Long> id) {
        return rows.stream().map(id).collect(Collectors.toList());
    }

    @Test
    void listsSetsPiecesAndDeleteTasksOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // Times are microseconds since the epoch: 1700000000000000 µs is epoch second 1700000000.
        // Set 2 has been DELETED and set 3 belongs to tenant 1002.
        server.jdbc().update("INSERT INTO __all_backup_set_files (tenant_id, incarnation, backup_set_id, backup_type, start_time,"
                + " end_time, status, file_status, start_replay_log_ts, backup_dest, gmt_modified) VALUES"
                + " (1, 1, 1, 'D', 1700000000000000, 1700000600000000, 'SUCCESS', 'AVAILABLE', 1700000100000000, 'file:///b', NOW()),"
                + " (1, 1, 2, 'I', 1700100000000000, 1700100600000000, 'SUCCESS', 'DELETED', 1700100100000000, 'file:///b', NOW()),"
                + " (1002, 1, 3, 'D', 1700200000000000, 1700200600000000, 'SUCCESS', 'AVAILABLE', 1700200100000000, 'file:///b', NOW())");
        // Pieces 1 and 2 are FROZEN and piece 3 is still ACTIVE.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_PIECE_FILES (tenant_id, round_id, backup_piece_id, copy_id, start_ts,"
                + " checkpoint_ts, max_ts, start_piece_id, status, file_status) VALUES"
                + " (1, 1, 1, 0, '2023-11-14 00:00:00', '2023-11-15 00:00:00', '2023-11-15 00:00:00', 1, 'FROZEN', 'AVAILABLE'),"
                + " (1, 1, 2, 0, '2023-11-15 00:00:00', '2023-11-16 00:00:00', '2023-11-16 00:00:00', 1, 'FROZEN', 'AVAILABLE'),"
                + " (1, 1, 3, 0, '2023-11-16 00:00:00', '2023-11-17 00:00:00', '2023-11-17 00:00:00', 1, 'ACTIVE', 'AVAILABLE')");
        // Piece ranges in microseconds: piece 1 covers seconds 1699920000 to 1700006400 and piece
        // 2 covers 1700006400 to 1700092800.
        server.jdbc().update("INSERT INTO __all_backup_piece_files VALUES (1, 1, 0, 1699920000000000, 1700006400000000),"
                + " (1, 2, 0, 1700006400000000, 1700092800000000)");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        // Only tenant 1's sets are listed, the DELETED set 2 included, and tenant 1002's set 3 is
        // left out.
        List<ObBackupSet> sets = operator.listClusterBackupSets();
        assertEquals(List.of(1L, 2L), ids(sets, ObBackupSet::getBackupSetId));
        assertEquals(Instant.ofEpochSecond(1700000000L), sets.get(0).getStartTime().toInstant());
        ObTenantBackupSetQueryParam available = ObTenantBackupSetQueryParam.builder().fileStatusList(List.of("AVAILABLE")).build();
        // The AVAILABLE filter drops the DELETED set 2, and the count agrees with the list.
        assertEquals(List.of(1L), ids(operator.listClusterBackupSets(available), ObBackupSet::getBackupSetId));
        assertEquals(1L, operator.countClusterBackupSets(available));

        assertEquals(List.of(1L, 2L), ids(operator.listClusterFrozenBackupPieces(), ObBackupPiece::getBackupPieceId));
        // Of the frozen pieces, only the one with the largest id, 2, is returned.
        assertEquals(List.of(2L), ids(operator.listClusterMaxFrozenBackupPieces(), ObBackupPiece::getBackupPieceId));
        // Lookup by tenant and piece id also finds the active piece, and an unknown id gives an
        // empty Optional.
        assertEquals("ACTIVE", operator.getBackupPiece(1L, 3L).get().getStatus());
        assertTrue(operator.getBackupPiece(1L, 9L).isEmpty());
        // Set 1 starts replay at second 1700000100, inside piece 1's range of 1699920000 to
        // 1700006400.
        assertEquals(1L, operator.getBackupPieceIdOfBackupSetDependOn(1L, 1L).get());
        // This query is not available on 3.x and throws.
        assertThrows(RuntimeException.class, () -> operator.getTenantFrozenLogPieceAfterTime(1L, new Date()));

        // No delete task rows are seeded. The single task reported has business id 2, matching the
        // only DELETED set, and its type is written with a space.
        List<ObBackupDeleteTask> deleteTasks = operator.listBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().build());
        assertEquals(List.of(2L), ids(deleteTasks, ObBackupDeleteTask::getBusinessId));
        assertEquals("BACKUP SET", deleteTasks.get(0).getTaskType());
        // The task type filter is an exact match, so BACKUP PIECE counts zero.
        assertEquals(1L, operator.countBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().taskType("BACKUP SET").build()));
        assertEquals(0L, operator.countBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().taskType("BACKUP PIECE").build()));
    }

    @Test
    void listsSetsPiecesAndDeleteTasksOn4x() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // SCNs are nanoseconds: set 1 replays from second 1699950000 and set 3 belongs to tenant
        // 1.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_SET_FILES (tenant_id, backup_set_id, dest_id, backup_type, start_timestamp,"
                + " status, file_status, start_replay_scn, min_restore_scn_display, path) VALUES"
                + " (1002, 1, 1, 'FULL', '2023-11-14 00:00:00', 'SUCCESS', 'AVAILABLE', 1699950000000000000, '2023-11-14 01:00:00', 'file:///b'),"
                + " (1002, 2, 1, 'INC', '2023-11-15 00:00:00', 'SUCCESS', 'DELETED', 1700050000000000000, '2023-11-15 01:00:00', 'file:///b'),"
                + " (1, 3, 1, 'FULL', '2023-11-16 00:00:00', 'SUCCESS', 'AVAILABLE', 1700150000000000000, '2023-11-16 01:00:00', 'file:///b')");
        // Piece 1 spans seconds 1699920000 to 1700006400 and piece 2 spans 1700006400 to
        // 1700092800, both FROZEN; piece 3 is ACTIVE.
        server.jdbc().update("INSERT INTO CDB_OB_ARCHIVELOG_PIECE_FILES (tenant_id, round_id, piece_id, dest_id, start_scn,"
                + " start_scn_display, checkpoint_scn, checkpoint_scn_display, max_scn, status, file_status, path) VALUES"
                + " (1002, 1, 1, 1, 1699920000000000000, '2023-11-14 00:00:00', 1700006400000000000, '2023-11-15 00:00:00', 1700006400000000000, 'FROZEN', 'AVAILABLE', 'file:///l'),"
                + " (1002, 1, 2, 1, 1700006400000000000, '2023-11-15 00:00:00', 1700092800000000000, '2023-11-16 00:00:00', 1700092800000000000, 'FROZEN', 'AVAILABLE', 'file:///l'),"
                + " (1002, 1, 3, 1, 1700092800000000000, '2023-11-16 00:00:00', 1700179200000000000, '2023-11-17 00:00:00', 1700179200000000000, 'ACTIVE', 'AVAILABLE', 'file:///l')");
        String columns = "(tenant_id, task_id, incarnation, job_id, task_type, id, start_timestamp, status, total_ls_count,"
                + " finish_ls_count, total_task_count, finish_task_count, path)";
        // One running delete task and one in the history table; the id column becomes the business
        // id.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_TASKS " + columns + " VALUES"
                + " (1002, 2, 1, 2, 'BACKUP_PIECE', 7, '2023-11-17 00:00:00', 'DOING', 4, 1, 8, 2, 'file:///l')");
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_TASK_HISTORY " + columns + " VALUES"
                + " (1002, 1, 1, 1, 'BACKUP_SET', 2, '2023-11-16 00:00:00', 'COMPLETED', 4, 4, 8, 8, 'file:///b')");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        // Here the listing gives tenant 1002's sets and leaves out tenant 1's set 3.
        assertEquals(List.of(1L, 2L), ids(operator.listClusterBackupSets(), ObBackupSet::getBackupSetId));
        ObTenantBackupSetQueryParam available = ObTenantBackupSetQueryParam.builder().tenantId(1002L)
                .fileStatusList(List.of("AVAILABLE")).build();
        assertEquals(List.of(1L), ids(operator.listClusterBackupSets(available), ObBackupSet::getBackupSetId));
        assertEquals(1L, operator.countClusterBackupSets(available));

        assertEquals(List.of(1L, 2L), ids(operator.listClusterFrozenBackupPieces(), ObBackupPiece::getBackupPieceId));
        assertEquals(List.of(2L), ids(operator.listClusterMaxFrozenBackupPieces(), ObBackupPiece::getBackupPieceId));
        assertEquals(2L, operator.getTenantMaxFrozenBackupPiece(1002L).get().getBackupPieceId());
        ObBackupPiece active = operator.getBackupPiece(1002L, 3L).get();
        assertEquals("ACTIVE", active.getStatus());
        // The start time is parsed from the display string, not from the SCN.
        assertEquals(Timestamp.valueOf("2023-11-16 00:00:00"), active.getStartTs());
        assertTrue(operator.getBackupPiece(1002L, 9L).isEmpty());
        // Set 1's replay SCN, second 1699950000, falls in piece 1. The pair (1002, 3) names no
        // backup set of that tenant, so the lookup is empty.
        assertEquals(1L, operator.getBackupPieceIdOfBackupSetDependOn(1002L, 1L).get());
        assertTrue(operator.getBackupPieceIdOfBackupSetDependOn(1002L, 3L).isEmpty());
        // The cut-off is second 1700050000. Piece 1's checkpoint at 1700006400 is earlier, so it
        // is excluded; piece 2's at 1700092800 is later, so it is kept even though it starts
        // before the cut-off; piece 3 is not frozen.
        assertEquals(List.of(2L), ids(operator.getTenantFrozenLogPieceAfterTime(1002L, new Date(1700050000000L)),
                ObBackupPiece::getBackupPieceId));

        List<ObBackupDeleteTask> deleteTasks = operator.listBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().build());
        // Running tasks come before history: 7 is from the task view and 2 from history.
        assertEquals(List.of(7L, 2L), ids(deleteTasks, ObBackupDeleteTask::getBusinessId));
        assertEquals(4L, deleteTasks.get(0).getTotalLsCount());
        // On 4.x the type is spelled BACKUP_SET, and only the history row matches.
        assertEquals(1L, operator.countBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().taskType("BACKUP_SET").build()));

        ObServerStub server451 = new ObServerStub("4.5.1.0", "MYSQL");
        server451.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_TASKS " + columns + " VALUES"
                + " (1002, 2, 1, 2, 'BACKUP_PIECE', 7, '2023-11-17 00:00:00', 'DOING', 4, 1, 8, 2, 'file:///l')");
        server451.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_TASK_HISTORY " + columns + " VALUES"
                + " (1002, 1, 1, 1, 'BACKUP_SET', 2, '2023-11-16 00:00:00', 'COMPLETED', 4, 4, 8, 8, 'file:///b'),"
                + " (1002, 3, 1, 3, 'BACKUP_SET', 3, '2023-11-18 00:00:00', 'FAILED', 4, 4, 8, 8, 'file:///b'),"
                + " (1002, 4, 1, 4, 'BACKUP_SET', 4, '2023-11-19 00:00:00', 'COMPLETED', 4, 4, 8, 8, 'file:///b')");
        PhysicalBackupOperator operator451 = BackupObOperatorFactory.newPhysicalBackupOperator(server451);
        assertEquals(8L, operator451.listBackupDeleteTasks(ObBackupDeleteTaskQueryParam.builder().build()).get(3).getTotalLsCount());
        // The FAILED task 3 is excluded, and the rest come newest start first: task 4, then 2,
        // then 1.
        var doneOrDoing = ObBackupDeleteTaskQueryParam.builder()
                .statusList(List.of("DOING", "COMPLETED"));
        assertEquals(List.of(4L, 2L, 1L), ids(operator451.listBackupDeleteTasks(doneOrDoing.build()), ObBackupDeleteTask::getTaskId));
        // Page numbers are zero-based: page 0 of size 2 holds tasks 4 and 2, so page 1 holds only
        // task 1.
        assertEquals(List.of(1L), ids(operator451.listBackupDeleteTasks(doneOrDoing.pageable(Pageable.builder().pageNumber(1)
                .pageSize(2).build()).build()), ObBackupDeleteTask::getTaskId));
    }
}
