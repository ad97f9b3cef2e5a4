/*
 * Lists a tenant's user tables and databases from the history system tables. An object's create
 * time is its earliest live history row, and its drop time is its latest deleted row. Each method
 * starts from a fixed query and appends optional filter clauses to the outer WHERE. It adds bind
 * values in the same order as the clauses, then maps the rows into model beans through the
 * inherited template.
 */
package com.veldevel.backup.core.obsdk.accessor.object;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class MysqlObjectAccessor extends AbstractObjectAccessor {

    /**
     * Live rows are grouped per table for the earliest gmt_create and deleted rows for the latest;
     * the left joins leave drop_time null for tables never dropped, and only table_type 3 is kept.
     */
    private static final String SELECT_USER_TABLE = "SELECT t1.table_id, t1.table_name, t1.table_type, "
        + "d.database_id, d.database_name, t1.min_gmt_create AS create_time, t2.max_gmt_create AS drop_time "
        + "FROM (SELECT table_id, table_name, table_type, database_id, min(gmt_create) AS min_gmt_create "
        + "FROM __all_table_v2_history WHERE is_deleted = 0 GROUP BY table_id) AS t1 "
        + "LEFT JOIN (SELECT table_id, max(gmt_create) AS max_gmt_create FROM __all_table_v2_history "
        + "WHERE is_deleted = 1 GROUP BY table_id) AS t2 ON t1.table_id = t2.table_id "
        + "LEFT JOIN (SELECT database_id, database_name FROM __all_database_history GROUP BY database_id) AS d "
        + "ON d.database_id = t1.database_id WHERE t1.table_type = 3";

    /**
     * Derives create and drop times per database in the same way, and leaves out the listed system
     * schemas.
     */
    private static final String SELECT_USER_DATABASES = "SELECT d1.database_id, d1.database_name, "
            + "d1.min_gmt_create AS create_time, d2.max_gmt_create AS drop_time "
            + "FROM (SELECT database_id, database_name, min(gmt_create) AS min_gmt_create "
            + "FROM __all_database_history WHERE is_deleted=0 group by database_id) AS d1 "
            + "LEFT JOIN (SELECT database_id, max(gmt_create) AS max_gmt_create FROM __all_database_history "
            + "WHERE is_deleted=1 group by database_id) AS d2 ON d1.database_id = d2.database_id "
            + "WHERE database_name not in ('oceanbase', 'information_schema', 'mysql', '__recyclebin', '__public')";

    /**
     * Keeps objects created before the time and, if dropped, dropped after it; both placeholders
     * get the same value, so an object dropped exactly then is excluded.
     */
    private static final String AND_TIME_SCOPE = " AND min_gmt_create < ? AND IF(max_gmt_create IS NOT NULL, max_gmt_create > ?, 1=1)";

    private static final String AND_DATABASE_NAME_EQUAL = " AND database_name = ?";

    private static final String AND_DATABASE_NAME_LIKE = " AND database_name LIKE ?";

    private static final String AND_TABLE_NAME_LIKE = " AND table_name LIKE ?";

    public MysqlObjectAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public List<ObTableHistory> listTenantTables(ObTenantObjectQueryParam param) {
        // Clusters older than this version constant get an empty list and no query is run.
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_2277)) {
            return Collections.emptyList();
        }

        List<Object> args = new ArrayList<>();

        String sql = SELECT_USER_TABLE;

        // The database name must match exactly here, unlike the substring LIKE used in
        // listTenantDatabases.
        if (param.getDatabaseName() != null) {
            sql += AND_DATABASE_NAME_EQUAL;
            args.add(param.getDatabaseName());
        }

        if (param.getTableName() != null) {
            sql += AND_TABLE_NAME_LIKE;
            // Wrapping in % makes a substring match: "order" becomes "%order%" and matches
            // "sales_order_item".
            args.add("%" + param.getTableName() + "%");
        }

        if (param.getTime() != null) {
            sql += AND_TIME_SCOPE;
            // Formats to microsecond precision and binds the string twice, once for each
            // AND_TIME_SCOPE placeholder, after any name arguments.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formatTime = param.getTime().format(formatter);
            args.add(formatTime);
            args.add(formatTime);
        }

        // BeanPropertyRowMapper maps snake_case columns such as create_time onto matching
        // camelCase properties.
        return connectTemplate.query(sql, args.toArray(), new BeanPropertyRowMapper<>(ObTableHistory.class));
    }

    @Override
    public List<ObDatabaseHistory> listTenantDatabases(ObTenantObjectQueryParam param) {
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_2277)) {
            return Collections.emptyList();
        }

        List<Object> args = new ArrayList<>();

        String sql = SELECT_USER_DATABASES;

        if (param.getDatabaseName() != null) {
            sql += AND_DATABASE_NAME_LIKE;
            args.add("%" + param.getDatabaseName() + "%");
        }

        if (param.getTime() != null) {
            sql += AND_TIME_SCOPE;
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formatTime = param.getTime().format(formatter);
            args.add(formatTime);
            args.add(formatTime);
        }

        return connectTemplate.query(sql, args.toArray(), new BeanPropertyRowMapper<>(ObDatabaseHistory.class));
    }

}
