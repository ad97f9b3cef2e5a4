/*
 * Checks the exact SQL text that ObBackupSqlBuilder builds from a base query and a query param.
 * The base query becomes a subquery, each set field adds a condition, and paging adds a limit
 * clause. Every assertion compares whole strings, so the spacing between clauses is part of what
 * is tested.
 */
package com.veldevel.backup.core.obsdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.backup.core.model.page.Pageable;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ObBackupSqlBuilderTest {

    @Test
    void buildsWhereClauseAndPagingFromTaskParam() {
        ObBackupTaskQueryParam param = ObBackupTaskQueryParam.builder()
                .backupSetId(3L)
                .statusList(Arrays.asList("RUNNING", "FAILED"))
                .startTime(OffsetDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC))
                .pageable(Pageable.builder().pageNumber(2).pageSize(10).build())
                .build();
        String sql = ObBackupSqlBuilder.buildObTaskSql("SELECT * FROM t", param);
        // The offset is 20 for page 2 of size 10 (2 × 10), so by this expectation page numbers
        // count from zero. backup_set_id is quoted as text, and the UTC start time is written as
        // 'yyyy-MM-dd HH:mm:ss'.
        assertEquals("select * from (SELECT * FROM t)  where backup_set_id = '3'  and status in  ('RUNNING','FAILED' ) "
                + " and start_time >= '2024-01-02 03:04:05'    limit 20,10", sql);
    }

    @Test
    void leavesOutEmptyConditionsAndUnpagedLimit() {
        // An empty status list adds no condition, and a page size of 0 adds no limit clause, so
        // only the wrapped base query is left.
        ObTenantBackupSetQueryParam param = ObTenantBackupSetQueryParam.builder()
                .fileStatusList(Collections.emptyList())
                .pageable(Pageable.builder().pageNumber(1).pageSize(0).build())
                .build();
        assertEquals("select * from (SELECT * FROM t)", ObBackupSqlBuilder.buildObTaskSql("SELECT * FROM t", param));
        // The count query wraps the same base query and takes no paging.
        assertEquals("select count(*) from (SELECT * FROM t)", ObBackupSqlBuilder.buildObTaskCountSql("SELECT * FROM t", param));
    }

    @Test
    void escapesQuotesAndRefusesStatementBreakers() {
        ObRestoreTaskQueryParam quoted = ObRestoreTaskQueryParam.builder().restoreTenantName("o'b").jobId(7L).build();
        // A single quote in a value is doubled rather than rejected, and job_id is written as a
        // bare number, unlike backup_set_id above.
        assertEquals("select * from (SELECT * FROM t)  where restore_tenant_name = 'o''b'  and job_id = 7",
                ObBackupSqlBuilder.buildObTaskSql("SELECT * FROM t", quoted));

        // A value holding a comment marker is refused with an exception instead of being escaped.
        ObRestoreTaskQueryParam comment = ObRestoreTaskQueryParam.builder().restoreTenantName("x' --").build();
        assertThrows(RuntimeException.class, () -> ObBackupSqlBuilder.buildObTaskSql("SELECT * FROM t", comment));
        // One bad entry is enough for the builder to refuse the whole list, even though the other
        // status is valid.
        ObBackupTaskQueryParam semicolon = ObBackupTaskQueryParam.builder()
                .statusList(Arrays.asList("RUNNING", "x'; DROP TABLE t")).build();
        assertThrows(RuntimeException.class, () -> ObBackupSqlBuilder.buildObTaskSql("SELECT * FROM t", semicolon));
    }
}
