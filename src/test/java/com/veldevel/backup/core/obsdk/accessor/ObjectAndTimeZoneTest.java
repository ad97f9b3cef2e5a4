/*
 * Tests listing tenant tables and databases as they stood at a point in time, first through
 * MysqlObjectAccessor on a tenant connection and then across all tenants through
 * MysqlObjectOperator on the sys template. A third test reads the cluster and per-tenant time
 * zones through MysqlClusterOperator and checks how TimeZoneUtils normalises zone strings. Each
 * test seeds its own ObServerStub with SQL rows and asserts on the filtered, ordered results. An
 * object is visible at time T when its creating history row is at or before T and no deleting row
 * precedes T.
 */
package com.veldevel.backup.core.obsdk.accessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.accessor.object.MysqlObjectAccessor;
import com.veldevel.backup.core.obsdk.accessor.object.OracleObjectAccessor;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObSysVariable;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.operator.cluster.MysqlClusterOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.utils.TimeZoneUtils;
import com.veldevel.backup.stubs.ObServerStub;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tables and databases with their history; cluster and tenant time zones.
 */
class ObjectAndTimeZoneTest {

    /**
     * Midnight UTC of the given January day, matching the seeded history timestamps, so day(4)
     * falls between a create on day 2 and a drop on day 5.
     */
    private static OffsetDateTime day(int day) {
        return OffsetDateTime.of(2026, 1, day, 0, 0, 0, 0, ZoneOffset.UTC);
    }

    private static List<String> tableNames(List<ObTableHistory> tables) {
        return tables.stream().map(ObTableHistory::getTableName).collect(Collectors.toList());
    }

    @Test
    void listsTenantObjectsAtAPointInTime() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // The third value is 0 for a creating row and 1 for a deleting row; db2 is dropped on day
        // 4.
        server.jdbc().update("INSERT INTO __all_database_history VALUES (1, 'db1', 0, '2026-01-01 00:00:00'),"
                + " (2, 'db2', 0, '2026-01-01 00:00:00'), (2, 'db2', 1, '2026-01-04 00:00:00'), (3, 'oceanbase', 0, '2025-01-01 00:00:00')");
        // Table 500 is created on day 2 and dropped on day 5, table 501 is created on day 3, and
        // table 502 carries type 5 instead of 3.
        server.jdbc().update("INSERT INTO __all_table_v2_history VALUES (500, 't_orders', 3, 1, 0, '2026-01-02 00:00:00'),"
                + " (500, 't_orders', 3, 1, 1, '2026-01-05 00:00:00'), (501, 't_order_items', 3, 1, 0, '2026-01-03 00:00:00'),"
                + " (502, 'idx_orders', 5, 1, 0, '2026-01-02 00:00:00')");
        MysqlObjectAccessor accessor = new MysqlObjectAccessor(server);

        // Without a time, the dropped t_orders is still listed, and name filters match substrings;
        // idx_orders also contains "order" but its type-5 row is not listed.
        List<ObTableHistory> tables = accessor.listTenantTables(ObTenantObjectQueryParam.builder().databaseName("db1").tableName("order").build());
        assertEquals(List.of("t_orders", "t_order_items"), tableNames(tables));
        assertEquals("db1", tables.get(0).getDatabaseName());
        // The drop time comes from the deleting history row and is a java.sql.Timestamp, hence the
        // trailing ".0".
        assertEquals("2026-01-05 00:00:00.0", tables.get(0).getDropTime().toString());
        // Day 4 is after both creates and before the drop, so both tables show.
        assertEquals(List.of("t_orders", "t_order_items"), tableNames(accessor.listTenantTables(ObTenantObjectQueryParam.builder().time(day(4)).build())));
        // By day 6 t_orders has been dropped.
        assertEquals(List.of("t_order_items"), tableNames(accessor.listTenantTables(ObTenantObjectQueryParam.builder().time(day(6)).build())));
        // One hour into day 2, t_order_items (created on day 3) does not exist yet.
        assertEquals(List.of("t_orders"), tableNames(accessor.listTenantTables(ObTenantObjectQueryParam.builder().time(day(2).plusHours(1)).build())));

        // The "db" filter keeps the dropped db2, because no time is given.
        List<ObDatabaseHistory> databases = accessor.listTenantDatabases(ObTenantObjectQueryParam.builder().databaseName("db").build());
        assertEquals(List.of("db1", "db2"), databases.stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toList()));
        // At day 5, db2 (dropped on day 4) is gone and the oceanbase database is not listed
        // either.
        assertEquals(List.of("db1"), accessor.listTenantDatabases(ObTenantObjectQueryParam.builder().time(day(5)).build())
                .stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toList()));

        // On a 2.2.76 server the table listing is empty rather than failing.
        assertTrue(new MysqlObjectAccessor(new ObServerStub("2.2.76", "MYSQL")).listTenantTables(ObTenantObjectQueryParam.builder().build()).isEmpty());
        // The Oracle accessor throws for this listing on the same stub.
        assertThrows(RuntimeException.class, () -> new OracleObjectAccessor(server).listTenantTables(ObTenantObjectQueryParam.builder().build()));
    }

    @Test
    void listsObjectsOfAllTenantsThroughSys() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // Tenant 1 is sys, and the two user tenants are 1002 and 1004.
        server.jdbc().update("INSERT INTO __all_tenant VALUES (1, 'sys'), (1002, 't1'), (1004, 't2')");
        server.jdbc().update("INSERT INTO __all_virtual_database VALUES (1002, 1, 'db1', 45, 0, '2026-01-01 00:00:00'),"
                + " (1004, 1, 'db9', 45, 1, '2026-01-01 00:00:00'), (1, 1, 'sysdb', 45, 0, '2026-01-01 00:00:00')");
        // t_mview and t_hidden carry nonzero sixth-column values and t_late is created on day 9;
        // together with the recycle bin row for 503, these make the exclusions below keep only
        // t_orders.
        server.jdbc().update("INSERT INTO __all_virtual_table VALUES (1002, 500, 't_orders', 1, 3, 0, '2026-01-02 00:00:00'),"
                + " (1002, 501, 't_mview', 1, 3, 16777216, '2026-01-02 00:00:00'), (1002, 502, 't_hidden', 1, 3, 8192, '2026-01-02 00:00:00'),"
                + " (1002, 503, 't_binned', 1, 3, 0, '2026-01-02 00:00:00'), (1002, 504, 't_late', 1, 3, 0, '2026-01-09 00:00:00')");
        server.jdbc().update("INSERT INTO __all_virtual_recyclebin VALUES (1002, 503, 1)");
        MysqlObjectOperator operator = BackupObOperatorFactory.newMysqlObjectOOperator(server.sysTemplate());

        // With only a tenant id, every table of that tenant is listed, whatever its flags, recycle
        // bin state or creation time.
        assertEquals(List.of("t_orders", "t_mview", "t_hidden", "t_binned", "t_late"),
                tableNames(operator.listTenantTables(ObTenantObjectQueryParam.builder().tenantId(1002L).build())));
        // The tenant name t1 resolves to tenant 1002. Day 5 drops t_late, the recycle bin flag
        // drops t_binned, and the view and hidden exclusions drop t_mview and t_hidden.
        List<ObTableHistory> kept = operator.listTenantTables(ObTenantObjectQueryParam.builder().tenantName("t1").databaseName("db1")
                .time(day(5)).excludeRecycleBin(true).excludeMaterializedView(true).excludeHiddenTable(true).build());
        assertEquals(List.of("t_orders"), tableNames(kept));
        // The tenant name is filled in on each returned row.
        assertEquals("t1", kept.get(0).getTenantName());
        // Across all tenants the sys tenant's sysdb is left out.
        assertEquals(List.of("db1", "db9"), operator.listTenantDatabases(ObTenantObjectQueryParam.builder().build())
                .stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toList()));
        assertEquals(List.of("db9"), operator.listTenantDatabases(ObTenantObjectQueryParam.builder().tenantId(1004L).build())
                .stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toList()));
        assertEquals(List.of("db1"), operator.listTenantDatabases(ObTenantObjectQueryParam.builder().excludeRecycleBin(true).build())
                .stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toList()));
    }

    @Test
    void readsClusterAndTenantTimeZones() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // The cluster zone is read from the stub variable and '-5:00' is normalised to a two-digit
        // offset.
        server.jdbc().update("INSERT INTO __stub_variable VALUES ('system_time_zone', '-5:00')");
        server.jdbc().update("INSERT INTO __all_virtual_sys_variable (tenant_id, name, value) VALUES"
                + " (1002, 'system_time_zone', 'Asia/Shanghai'), (1004, 'system_time_zone', '+8:00'), (1002, 'time_zone', '+0:00')");
        MysqlClusterOperator operator = BackupObOperatorFactory.newMysqlClusterOOperator(server.sysTemplate());

        assertEquals(ZoneId.of("-05:00"), operator.getSystemTimeZone());
        // Only system_time_zone rows are returned, one per tenant in tenant id order; the
        // time_zone row of tenant 1002 is not among them.
        List<ObSysVariable> zones = operator.listTenantSystemTimeZone();
        assertEquals(List.of(1002L, 1004L), zones.stream().map(ObSysVariable::getTenantId).collect(Collectors.toList()));
        // getVariable selects rows by variable name across all tenants.
        assertEquals(List.of("+0:00"), operator.getVariable("time_zone").stream().map(ObSysVariable::getValue).collect(Collectors.toList()));
        // A stub with no system_time_zone row falls back to +08:00.
        assertEquals(ZoneId.of("+08:00"), BackupObOperatorFactory.newMysqlClusterOOperator(new ObServerStub("4.2.1.8", "MYSQL")).getSystemTimeZone());

        // Region ids pass through, a single-digit hour offset is zero-padded, and an empty value
        // gives the same +08:00 fallback.
        assertEquals(ZoneId.of("Asia/Shanghai"), TimeZoneUtils.convertTimeZone("Asia/Shanghai"));
        assertEquals(ZoneId.of("+08:00"), TimeZoneUtils.convertTimeZone("+8:00"));
        assertEquals(ZoneId.of("+08:00"), TimeZoneUtils.convertTimeZone(""));
    }
}
