/*
 * Lists tables and databases across tenants by starting from a fixed SELECT and appending an AND
 * clause for each filter set in the query param. Each clause's positional argument is added at the
 * same time, so placeholders and args stay in step. Both methods return an empty list without
 * querying when the server version is before OB_VERSION_2277, and map result columns onto beans by
 * name.
 */
package com.veldevel.backup.core.obsdk.operator.object;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class MysqlObjectOperator {
    /**
     * Joins on both database_id and tenant_id, so a database row only pairs with tables from its
     * own tenant.
     */
    private static final String SELECT_USER_TABLE = "SELECT t.table_id, t.table_name, d.database_id, d.database_name, d.collation_type, "
            + "t.table_type, t.gmt_create AS create_time, d.tenant_id, tt.tenant_name FROM __all_virtual_table AS t "
            + "JOIN __all_virtual_database AS d ON t.database_id = d.database_id AND t.tenant_id = d.tenant_id "
            + "JOIN __all_tenant AS tt ON d.tenant_id = tt.tenant_id WHERE t.table_type = 3";
    /**
     * Removes a fixed list of schema names and rows whose tenant_id is '1' before any optional
     * filter is appended.
     */
    private static final String SELECT_USER_DATABASE = "SELECT d.database_id, d.database_name, d.collation_type, "
            + "d.gmt_create as create_time, d.tenant_id, tt.tenant_name FROM __all_virtual_database d "
            + "JOIN __all_tenant tt ON d.tenant_id = tt.tenant_id WHERE database_name NOT IN ('oceanbase','information_schema',"
            + "'mysql','test','__recyclebin','__public','PUBLIC','SYS', 'LBACSYS','ORAAUDITOR','__OCEANBASE_INNER_DRC_USER') AND d.tenant_id <> '1'";

    private static final String AND_TB_TIME_LESS_THAN = " AND t.gmt_create < ?";
    private static final String AND_DB_TIME_LESS_THAN = " AND d.gmt_create < ?";
    private static final String AND_TENANT_ID_EQUAL = " AND d.tenant_id = ?";
    private static final String AND_TENANT_NAME_EQUAL = " AND tenant_name = ?";
    private static final String AND_DATABASE_NAME_EQUAL = " AND database_name = ?";
    private static final String AND_DATABASE_NAME_LIKE = " AND database_name LIKE ?";
    private static final String AND_TABLE_NAME_LIKE = " AND table_name LIKE ?";
    private static final String AND_NOT_IN_RECYCLEBIN = " AND d.in_recyclebin = 0";
    private static final String AND_NOT_IN_RECYCLEBIN_TABLE =
            " AND table_id not in (select table_id from __all_virtual_recyclebin where type=1)";
    private static final String AND_NOT_IN_MATERIALIZED_VIEW =
            " AND ((table_mode >> 24) & 1) = 0";
    private static final String AND_NOT_IN_HIDDEN_TABLE =
            " AND ((table_mode >> 12) & 15) in (0, 1)";
    private final ObBackupJdbcTemplate connectTemplate;

    public MysqlObjectOperator(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
    }

    public List<ObTableHistory> listTenantTables(ObTenantObjectQueryParam param) {
        // The empty list comes from Collections.emptyList(), which callers cannot add to.
        if(connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_2277)) return Collections.emptyList();

        // Clauses and args are appended in matching order; adding a filter means appending its SQL
        // and its arg together, or the ? positions shift.
        List<Object> args = new ArrayList<>();
        String sql = SELECT_USER_TABLE;
        if (param.getTenantId() != null) {
            sql += AND_TENANT_ID_EQUAL;
            args.add(param.getTenantId());
        }
        if (param.getTenantName() != null) {
            sql += AND_TENANT_NAME_EQUAL;
            args.add(param.getTenantName());
        }
        if (param.getDatabaseName() != null) {
            // Tables match the database name exactly, while listTenantDatabases matches it as a
            // substring.
            sql += AND_DATABASE_NAME_EQUAL;
            args.add(param.getDatabaseName());
        }
        if (param.getTableName() != null) {
            sql += AND_TABLE_NAME_LIKE;
            // Wraps the name for a substring match, e.g. "ord" becomes "%ord%"; % or _ inside the
            // name are not escaped and still act as wildcards.
            args.add("%" + param.getTableName() + "%");
        }
        if (param.getTime() != null) {
          sql += AND_TB_TIME_LESS_THAN;
          // The time is passed as a string with six fractional digits, and the comparison is
          // strictly earlier than it.
          DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
          String formatTime = param.getTime().format(formatter);
          args.add(formatTime);
        }
        if (param.isExcludeRecycleBin()) {
            // Tables are excluded through a subquery on __all_virtual_recyclebin, unlike
            // databases, which use the in_recyclebin column.
            sql += AND_NOT_IN_RECYCLEBIN_TABLE;
        }
        if(param.isExcludeMaterializedView()) {
            // These two filters add no argument; they test bit 24 of table_mode and bits 12 to 15
            // of table_mode.
            sql += AND_NOT_IN_MATERIALIZED_VIEW;
        }
        if(param.isExcludeHiddenTable()) {
            sql += AND_NOT_IN_HIDDEN_TABLE;
        }
        // BeanPropertyRowMapper maps snake_case columns such as table_name to camelCase
        // properties, which is why gmt_create is aliased to create_time.
        return connectTemplate.query(sql, args.toArray(), new BeanPropertyRowMapper<>(ObTableHistory.class));
    }

    public List<ObDatabaseHistory> listTenantDatabases(ObTenantObjectQueryParam param) {
        if(connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_2277)) return Collections.emptyList();

        List<Object> args = new ArrayList<>();
        String sql = SELECT_USER_DATABASE;
        if (param.getTenantId() != null) {
            sql += AND_TENANT_ID_EQUAL;
            args.add(param.getTenantId());
        }
        if (param.getTenantName() != null) {
            sql += AND_TENANT_NAME_EQUAL;
            args.add(param.getTenantName());
        }
        if (param.getDatabaseName() != null) {
            // A LIKE substring match, so "sales" also returns "sales_archive".
            sql += AND_DATABASE_NAME_LIKE;
            args.add("%" + param.getDatabaseName() + "%");
        }
        if (param.getTime() != null) {
          sql += AND_DB_TIME_LESS_THAN;
          DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
          String formatTime = param.getTime().format(formatter);
          args.add(formatTime);
      }
        if (param.isExcludeRecycleBin()) {
            // Uses the database's own in_recyclebin flag, with no argument.
            sql += AND_NOT_IN_RECYCLEBIN;
        }
        return connectTemplate.query(sql, args.toArray(), new BeanPropertyRowMapper<>(ObDatabaseHistory.class));
    }
}
