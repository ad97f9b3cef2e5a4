/*
 * Carries out physical backup, log archiving, restore and backup-setting operations for a
 * MySQL-mode cluster. It does so by running `alter system` statements and SELECT queries through
 * the inherited connectTemplate. Most queries are fixed SQL strings, often chosen by the server
 * version that connectTemplate reports, widened by ObBackupSqlBuilder with filters from a query
 * param, and mapped to model beans by column name. Settings are read through getSystemParameter
 * and written through the inherited setSystemParameter. When a backup_dest_option parameter
 * exists, retention, auto-delete and piece-switch values are merged into it; otherwise the
 * separate older parameters are written. Restore statements are built once by genRestoreSql and
 * run by both restore and restorePreview.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.constants.OBErrorCodeConstants;
import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.exception.OceanBaseException;
import com.veldevel.backup.core.obsdk.AbstractBackupParameterOperator;
import com.veldevel.backup.core.obsdk.enums.TimeUnit;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupParameter;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupSet;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObParameter;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.LogArchivePieceSwitchOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDestOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.option.RecoveryWindowOption;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.utils.ObBackupSqlBuilder;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * Keeps no state besides the inherited connectTemplate, so every getter queries the server again,
 * and every setter that skips unchanged values reads the current value first.
 */
public class MysqlPhysicalBackupOperator extends AbstractBackupParameterOperator implements PhysicalBackupOperator {
    /**
     * Written to only when listing the backup pieces that a backup set depends on.
     */
    private static final Logger log = LoggerFactory.getLogger(MysqlPhysicalBackupOperator.class);

    // other
    private static final String SHOW_PARAMETERS_LIKE = "show parameters like ?";
    /**
     * Chosen by getSystemParameter on versions after 2.2.0, so rows of any scope other than
     * cluster are left out; the bound name is a LIKE pattern, so an underscore in it matches any
     * one character.
     */
    private static final String SHOW_PARAMETERS_LIKE_WITH_CLUSTER_SCOPE = "show parameters where scope = 'cluster' and name like ?";

    // switch
    private static final String ARCHIVELOG = "alter system archivelog";
    /**
     * Run by stopLogBackup as a plain statement with no parameters or timeout.
     */
    private static final String NOARCHIVELOG = "alter system noarchivelog";
    /**
     * Run with the operator timeout by startFullDataBackup.
     */
    private static final String BACKUP_DATABASE = "alter system backup database";
    /**
     * Run with the operator timeout by startIncrementalDataBackup.
     */
    private static final String BACKUP_INCREMENTAL_DATABASE = "alter system backup incremental database";
    /**
     * The %s receives the backtick-quoted list from quoteTenantNames and the destination is bound
     * to the ? placeholder, so only tenant names are pasted into the text; for example "t1, t2"
     * becomes "backup tenant `t1`,`t2` to ?".
     */
    private static final String BACKUP_TENANT = "alter system backup tenant %s to ?";

    // restore
    private static final String RESTORE_TENANT_TEMPLATE_PREFIX = "alter system restore `%s` from `%s`";
    /**
     * Used when the restore option has a non-blank white list: the first %s takes the white list
     * text exactly as given, and the next two take the escaped destination and source tenant names
     * inside backticks.
     */
    private static final String RESTORE_TABLE_TEMPLATE_PREFIX = "alter system restore %s for `%s` from `%s`";
    /**
     * Read right after a restore statement has been run in restorePreview, mapping each row to
     * ObRestorePreviewItem.
     */
    private static final String SHOW_RESTORE_PREVIEW = "show restore preview";
    /**
     * The backup destination is bound to the placeholder rather than pasted into the statement.
     */
    private static final String ADD_RESTORE_SOURCE = "alter system add restore source ?";
    private static final String CLEAR_RESTORE_SOURCE = "alter system clear restore source";

    // log backup
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE = "SELECT incarnation, log_archive_round, tenant_id, CASE WHEN min_first_time = '' THEN usec_to_time(0) ELSE min_first_time END AS min_first_time, CASE WHEN max_next_time = '' THEN usec_to_time(0) ELSE max_next_time END AS max_next_time, status, CASE WHEN max_next_time = '' THEN 0 ELSE (time_to_usec(now()) - time_to_usec(max_next_time)) / 1000000 END AS delay, now(6) as check_time FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY";
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE_3247 = "SELECT incarnation, log_archive_round, tenant_id, CASE WHEN min_first_time = '' THEN usec_to_time(0) ELSE min_first_time END AS min_first_time, CASE WHEN max_next_time = '' THEN usec_to_time(0) ELSE max_next_time END AS max_next_time, status, CASE WHEN max_next_time = '' THEN 0 ELSE (time_to_usec(now()) - time_to_usec(max_next_time)) / 1000000 END AS delay, now(6) as check_time, BACKUP_ROUND_PATH as backup_dest FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY";
    /**
     * Keeps only the tenant_id 1 row of the highest log_archive_round, taken from a subquery over
     * the same view, so at most one round is returned unless several rows share that round.
     */
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_NEWEST_ROUND = SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE + " WHERE tenant_id = 1 AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = 1)";
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_NEWEST_ROUND_3247 = SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE_3247 + " WHERE tenant_id = 1 AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = 1)";
    /**
     * Both placeholders stand for the same tenant id: one filters the rows and one picks that
     * tenant's highest round, so callers must bind the id twice.
     */
    private static final String SELECT_BACKUP_TENANT_ARCHIVELOG_SUMMARY_NEWEST_ROUND = SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE + " WHERE tenant_id = ? AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = ?)";
    private static final String SELECT_BACKUP_TENANT_ARCHIVELOG_SUMMARY_NEWEST_ROUND_3247 = SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE_3247 + " WHERE tenant_id = ? AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = ?)";
    /**
     * Wraps the base query as a derived table because the computed delay alias can only be
     * filtered from outside; the bound threshold is in seconds and inclusive, so 600 keeps a row
     * with delay exactly 600.
     */
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_LONG_DELAY = "SELECT * FROM (" + SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE + ") WHERE tenant_id = 1 AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = 1) AND delay >= ?";
    private static final String SELECT_BACKUP_ARCHIVELOG_SUMMARY_LONG_DELAY_3247 = "SELECT * FROM (" + SELECT_BACKUP_ARCHIVELOG_SUMMARY_BASE_3247 + ") WHERE tenant_id = 1 AND log_archive_round = (SELECT MAX(log_archive_round) FROM CDB_OB_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id = 1) AND delay >= ?";

    // data backup task
    private static final String SELECT_DATA_BACKUP_TASKS_BASE = "SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, 'CLUSTER' as backup_level, usec_to_time(snapshot_version) AS snapshot_version_time, start_time, end_time, now(6) as check_time, output_bytes, partition_count, finish_partition_count, CASE " +
            "    WHEN status = 'FINISH' AND result != 0 THEN 'FAILED' " +
            "    WHEN status = 'FINISH' AND result = 0  THEN 'COMPLETED' " +
            "    ELSE 'RUNNING' END AS status FROM ( " +
            "    SELECT incarnation, tenant_id, t1.backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, t2.sum_partition_count AS partition_count, t2.sum_finish_partition_count AS finish_partition_count " +
            "    FROM __all_virtual_backup_task AS t1 " +
            "    LEFT JOIN (SELECT backup_set_id, SUM(partition_count) AS sum_partition_count, SUM(finish_partition_count) AS sum_finish_partition_count FROM __all_virtual_backup_task GROUP BY backup_set_id) AS t2 ON t1.backup_set_id = t2.backup_set_id " +
            "    WHERE status != 'FINISH' AND tenant_id = 1 " +
            "    UNION " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_backup_task_history " +
            "    WHERE status = 'FINISH' AND tenant_id = 1 " +
            ")";
    /**
     * Tenant counterpart of the cluster task query: rows with tenant_id other than 1, and without
     * the per-set join, so partition counts are each row's own. Unfinished tasks come from the
     * virtual task table and finished ones from history; FINISH with result 0 becomes COMPLETED,
     * FINISH with any other result FAILED, and every other status RUNNING.
     */
    private static final String SELECT_TENANT_DATA_BACKUP_TASKS_BASE = "SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, 'CLUSTER' as backup_level, usec_to_time(snapshot_version) AS snapshot_version_time, start_time, end_time, now(6) as check_time, output_bytes, partition_count, finish_partition_count, CASE " +
            "    WHEN status = 'FINISH' AND result != 0 THEN 'FAILED' " +
            "    WHEN status = 'FINISH' AND result = 0  THEN 'COMPLETED' " +
            "    ELSE 'RUNNING' END AS status FROM ( " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_virtual_backup_task " +
            "    WHERE status != 'FINISH' AND tenant_id != 1 " +
            "    UNION " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_backup_task_history " +
            "    WHERE status = 'FINISH' AND tenant_id != 1 " +
            ")";
    /**
     * Unlike the older cluster query, it reads backup_level from the tables and keeps
     * cluster-level tasks of the bound tenant plus tenant-level tasks of any non-system tenant;
     * both placeholders take the same id. For unfinished tasks the t2 join sums partition counts
     * per backup_set_id, so set 5 with rows 10/4 and 20/6 shows 30/10 on each row.
     */
    private static final String SELECT_DATA_BACKUP_TASKS_BASE_AFTER_OB322 = "SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, backup_level, usec_to_time(snapshot_version) AS snapshot_version_time, start_time, end_time, now(6) as check_time, output_bytes, partition_count, finish_partition_count, CASE " +
            "    WHEN status = 'FINISH' AND result != 0 THEN 'FAILED' " +
            "    WHEN status = 'FINISH' AND result = 0  THEN 'COMPLETED' " +
            "    ELSE 'RUNNING' END AS status FROM ( " +
            "    SELECT incarnation, tenant_id, t1.backup_set_id, backup_type, backup_dest, backup_data_version, backup_level, snapshot_version, start_time, end_time, status, result, output_bytes, t2.sum_partition_count AS partition_count, t2.sum_finish_partition_count AS finish_partition_count " +
            "    FROM __all_virtual_backup_task AS t1 " +
            "    LEFT JOIN (SELECT backup_set_id, SUM(partition_count) AS sum_partition_count, SUM(finish_partition_count) AS sum_finish_partition_count FROM __all_virtual_backup_task GROUP BY backup_set_id) AS t2 ON t1.backup_set_id = t2.backup_set_id " +
            "    WHERE status != 'FINISH' AND ((tenant_id = ? AND backup_level = 'CLUSTER') OR (tenant_id != 1 AND backup_level = 'TENANT')) " +
            "    UNION " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, backup_level, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_backup_task_history " +
            "    WHERE status = 'FINISH' AND ((tenant_id = ? AND backup_level = 'CLUSTER') OR (tenant_id != 1 AND backup_level = 'TENANT')) " +
            ")";

    /**
     * Newest start first; appended after the base query, so callers that wrap a query filter an
     * already ordered derived table.
     */
    private static final String ORDER_BY_START_TIME_DESC = " ORDER BY start_time DESC";
    /**
     * The cluster list on versions up to 3.2.2, also reused by listClusterRunningDataBackupTasks
     * and the older branch of listTenantDataBackupTasks.
     */
    private static final String SELECT_CLUSTER_DATA_BACKUP_TASKS = SELECT_DATA_BACKUP_TASKS_BASE + ORDER_BY_START_TIME_DESC;
    /**
     * Ordered tenant list used by listClusterDataBackupTasksByTenant whatever the server version.
     */
    private static final String SELECT_TENANT_DATA_BACKUP_TASKS = SELECT_TENANT_DATA_BACKUP_TASKS_BASE + ORDER_BY_START_TIME_DESC;
    /**
     * Needs the system tenant id bound twice, which listClusterDataBackupTasks supplies.
     */
    private static final String SELECT_CLUSTER_DATA_BACKUP_TASKS_AFTER_OB322 = SELECT_DATA_BACKUP_TASKS_BASE_AFTER_OB322 + ORDER_BY_START_TIME_DESC;
    /**
     * Adds a third placeholder after the two inside the wrapped query, so
     * listTenantDataBackupTasks binds the tenant id three times in that order.
     */
    private static final String SELECT_TENANT_DATA_BACKUP_TASKS_AFTER_OB322 = "SELECT * FROM (" + SELECT_CLUSTER_DATA_BACKUP_TASKS_AFTER_OB322 + ") WHERE tenant_id = ?";
    /**
     * Failed tasks whose end_time falls inside the last N hours; thresholdHours 24 keeps failures
     * that ended within the past day.
     */
    private static final String SELECT_FAILED_DATA_BACKUP_TASKS = "SELECT * FROM (" + SELECT_DATA_BACKUP_TASKS_BASE + ") WHERE status = 'FAILED' AND end_time > date_sub(now(), INTERVAL ? HOUR)";
    /**
     * Returns rows only when the newest completed task is itself older than N days, since end_time
     * must equal the maximum completed end_time; with the last success 10 days ago, a threshold of
     * 7 returns it and 14 returns nothing, as does having no completed task.
     */
    private static final String SELECT_TOO_OLD_SUCCESSFUL_DATA_BACKUP_TASKS = "SELECT * FROM (" + SELECT_DATA_BACKUP_TASKS_BASE + ") WHERE status = 'COMPLETED' AND end_time < date_sub(now(), INTERVAL ? DAY) AND end_time IN ( SELECT max(end_time) FROM (" + SELECT_DATA_BACKUP_TASKS_BASE + ") WHERE status = 'COMPLETED')";
    /**
     * Running tasks that started more than N minutes ago; the cut-off is measured from the
     * server's now().
     */
    private static final String SELECT_TIMEOUT_DATA_BACKUP_TASKS = "SELECT * FROM (" + SELECT_DATA_BACKUP_TASKS_BASE + ") WHERE status = 'RUNNING' AND start_time < date_sub(now(), INTERVAL ? MINUTE)";
    /**
     * The single most recently started cluster task, whatever its status.
     */
    private static final String SELECT_LATEST_DATA_BACKUP_TASKS = SELECT_CLUSTER_DATA_BACKUP_TASKS + " LIMIT 1";
    /**
     * Same derived table as the cluster query, narrowed to backup_type 'D' and cut to the newest
     * start, so the result holds zero or one row.
     */
    private static final String SELECT_LATEST_FULL_DATA_BACKUP_TASKS = "SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, 'CLUSTER' as backup_level, usec_to_time(snapshot_version) AS snapshot_version_time, start_time, end_time, now(6) as check_time, output_bytes, partition_count, finish_partition_count, CASE " +
            "    WHEN status = 'FINISH' AND result != 0 THEN 'FAILED' " +
            "    WHEN status = 'FINISH' AND result = 0  THEN 'COMPLETED' " +
            "    ELSE 'RUNNING' END AS status FROM ( " +
            "    SELECT incarnation, tenant_id, t1.backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, t2.sum_partition_count AS partition_count, t2.sum_finish_partition_count AS finish_partition_count " +
            "    FROM __all_virtual_backup_task AS t1 " +
            "    LEFT JOIN (SELECT backup_set_id, SUM(partition_count) AS sum_partition_count, SUM(finish_partition_count) AS sum_finish_partition_count FROM __all_virtual_backup_task GROUP BY backup_set_id) AS t2 ON t1.backup_set_id = t2.backup_set_id " +
            "    WHERE status != 'FINISH' AND tenant_id = 1 " +
            "    UNION " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_backup_task_history " +
            "    WHERE status = 'FINISH' AND tenant_id = 1 " +
            ") WHERE backup_type = 'D' ORDER BY start_time DESC LIMIT 1";
    /**
     * The outer WHERE sees the raw status and result columns of the derived table, not the CASE
     * alias, so it keeps finished type 'D' tasks with result 0 and returns the newest one.
     */
    private static final String SELECT_LATEST_SUCCESSFUL_FULL_DATA_BACKUP_TASKS = "SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, 'CLUSTER' as backup_level, usec_to_time(snapshot_version) AS snapshot_version_time, start_time, end_time, now(6) as check_time, output_bytes, partition_count, finish_partition_count, CASE " +
            "    WHEN status = 'FINISH' AND result != 0 THEN 'FAILED' " +
            "    WHEN status = 'FINISH' AND result = 0  THEN 'COMPLETED' " +
            "    ELSE 'RUNNING' END AS status FROM ( " +
            "    SELECT incarnation, tenant_id, t1.backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, t2.sum_partition_count AS partition_count, t2.sum_finish_partition_count AS finish_partition_count " +
            "    FROM __all_virtual_backup_task AS t1 " +
            "    LEFT JOIN (SELECT backup_set_id, SUM(partition_count) AS sum_partition_count, SUM(finish_partition_count) AS sum_finish_partition_count FROM __all_virtual_backup_task GROUP BY backup_set_id) AS t2 ON t1.backup_set_id = t2.backup_set_id " +
            "    WHERE status != 'FINISH' AND tenant_id = 1 " +
            "    UNION " +
            "    SELECT incarnation, tenant_id, backup_set_id, backup_type, backup_dest, backup_data_version, snapshot_version, start_time, end_time, status, result, output_bytes, partition_count, finish_partition_count " +
            "    FROM __all_backup_task_history " +
            "    WHERE status = 'FINISH' AND tenant_id = 1 " +
            ") WHERE backup_type = 'D' AND status = 'FINISH' AND result = 0 ORDER BY start_time DESC LIMIT 1";

    // recovery progress
    private static final String RESTORE_TASKS_SELECT_ITEMS = " job_id, external_job_id, tenant_id AS restore_tenant_id, tenant_name AS restore_tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, backup_dest, restore_option, info AS error_msg, partition_count, finish_partition_count";
    /**
     * Item list for the restore progress branch of the union; it gives NULL for restore_option so
     * its column count and order line up with the history list below.
     */
    private static final String RESTORE_PROGRESS_SELECT_ITEMS = " job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, NULL AS restore_option, info, partition_count, finish_partition_count";
    /**
     * Item list for the restore history branch, with the same order as the progress list so UNION
     * pairs columns by position.
     */
    private static final String RESTORE_HISTORY_SELECT_ITEMS = " job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, restore_option, info, partition_count, finish_partition_count";
    private static final String RESTORE_TASKS_SELECT_ITEMS_WITH_WHITE_LIST = " job_id, external_job_id, tenant_id AS restore_tenant_id, tenant_name AS restore_tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, backup_dest, restore_option, info AS error_msg, partition_count, finish_partition_count, white_list";
    /**
     * Progress-branch list with white_list appended, used together with the other white-list
     * variants.
     */
    private static final String RESTORE_PROGRESS_SELECT_ITEMS_WITH_WHITE_LIST = " job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, NULL AS restore_option, info, partition_count, finish_partition_count, white_list";
    /**
     * History-branch list with white_list appended; it must keep the same position as in the
     * progress list.
     */
    private static final String RESTORE_HISTORY_SELECT_ITEMS_WITH_WHITE_LIST = " job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, restore_option, info, partition_count, finish_partition_count, white_list";
    /**
     * Used on servers up to 2.2.7.4. For in-progress jobs, backup_dest, cluster name and tenant
     * name are looked up by name in the __all_restore_info key/value rows, while history rows
     * bring their own backup_dest and NULL for both names.
     */
    private static final String SELECT_ALL_RESTORE_TASKS_VERSION_WITHOUT_SOURCE_TENANT = "SELECT job_id, external_job_id, tenant_id AS restore_tenant_id, tenant_name AS restore_tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, backup_dest, restore_option, info AS error_msg, partition_count, finish_partition_count, backup_cluster_name, backup_tenant_name FROM (     SELECT  job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, NULL AS restore_option, info, partition_count, finish_partition_count," +
            "     (SELECT value FROM __all_restore_info AS restore_info WHERE restore_info.job_id = arp.job_id AND restore_info.name = 'backup_dest') AS backup_dest," +
            "     (SELECT value FROM __all_restore_info AS restore_info WHERE restore_info.job_id = arp.job_id AND restore_info.name = 'backup_cluster_name') AS backup_cluster_name," +
            "     (SELECT value FROM __all_restore_info AS restore_info WHERE restore_info.job_id = arp.job_id AND restore_info.name = 'backup_tenant_name') AS backup_tenant_name" +
            "     FROM __all_restore_progress AS arp" +
            "     UNION" +
            "     SELECT  job_id, external_job_id, tenant_id, tenant_name, status, start_time, completion_time, restore_start_timestamp, restore_finish_timestamp, restore_current_timestamp, restore_option, info, partition_count, finish_partition_count," +
            "     backup_dest, NULL AS backup_cluster_name, NULL AS backup_tenant_name" +
            "     FROM __all_restore_history" +
            " )";
    /**
     * The three %s slots take the outer, progress and history item lists in that order. Only
     * backup_dest still comes from __all_restore_info for in-progress jobs; the source cluster and
     * tenant columns are read directly from both tables.
     */
    private static final String SELECT_ALL_RESTORE_TASKS_VERSION_WITH_SOURCE_TENANT = "SELECT %s, backup_cluster_name, backup_cluster_id, backup_tenant_name, backup_tenant_id FROM (     SELECT %s, (SELECT value FROM __all_restore_info AS restore_info WHERE restore_info.job_id = arp.job_id AND restore_info.name = 'backup_dest') AS backup_dest," +
            "     backup_cluster_name, backup_cluster_id, backup_tenant_name, backup_tenant_id" +
            "     FROM __all_restore_progress AS arp" +
            "     UNION" +
            "     SELECT %s, backup_dest, backup_cluster_name, backup_cluster_id, backup_tenant_name, backup_tenant_id" +
            "     FROM __all_restore_history" +
            " )";

    // set files info
    private static final String SELECT_OB_BACKUP_SET_FILES_BASE = "SELECT tenant_id, incarnation, backup_set_id, backup_type, prev_full_backup_set_id, prev_inc_backup_set_id, usec_to_time(start_time) AS start_time, usec_to_time(end_time) AS end_time, status, file_status, usec_to_time(start_replay_log_ts) AS start_replay_ts, usec_to_time(backup_schema_version) AS min_restore_ts, output_bytes, backup_dest AS path FROM __all_backup_set_files";
    /**
     * Limits backup set files to tenant_id 1, the rows used for every cluster-level listing and
     * count in this class.
     */
    private static final String SELECT_OB_CLUSTER_BACKUP_SET_FILES = SELECT_OB_BACKUP_SET_FILES_BASE + " WHERE tenant_id = 1";

    //  piece files info
    private static final String SELECT_BACKUP_PIECE_INFO = "SELECT tenant_id, round_id, backup_piece_id, copy_id, create_date, start_ts, checkpoint_ts, max_ts, start_piece_id, status, file_status FROM CDB_OB_BACKUP_PIECE_FILES WHERE tenant_id = ? AND backup_piece_id = ? AND copy_id = 0";
    /**
     * Pieces of copy 0 that are both FROZEN and AVAILABLE for the bound tenant.
     */
    private static final String SELECT_FROZEN_BACKUP_PIECE_INFO = "SELECT tenant_id, round_id, backup_piece_id, copy_id, create_date, start_ts, checkpoint_ts, max_ts, start_piece_id, status, file_status FROM CDB_OB_BACKUP_PIECE_FILES WHERE tenant_id = ? AND copy_id = 0 AND status = 'FROZEN' AND file_status = 'AVAILABLE'";
    /**
     * The subquery finds the highest qualifying piece id, and the outer query repeats the tenant
     * and copy filters because the same piece id can appear on other rows; both placeholders take
     * the tenant id.
     */
    private static final String SELECT_MAX_FROZEN_BACKUP_PIECE_INFO = "SELECT tenant_id, round_id, backup_piece_id, copy_id, create_date, start_ts, checkpoint_ts, max_ts, start_piece_id, status, file_status FROM CDB_OB_BACKUP_PIECE_FILES WHERE backup_piece_id = (SELECT MAX(backup_piece_id) FROM CDB_OB_BACKUP_PIECE_FILES WHERE tenant_id = ? AND copy_id = 0 AND status = 'FROZEN' AND file_status = 'AVAILABLE') AND tenant_id = ? AND copy_id = 0";

    // bup_set_files info
    private static final String SELECT_BACKUP_PIECE_OF_BACKUP_SET = "SELECT t1.backup_piece_id FROM `__all_backup_piece_files` AS t1, (SELECT start_replay_log_ts FROM `__all_backup_set_files` WHERE tenant_id = 1 AND backup_set_id = ? AND copy_id=0) AS t2 WHERE t2.start_replay_log_ts >= t1.start_ts AND t2.start_replay_log_ts <= t1.max_ts AND t1.copy_id = 0 AND t1.tenant_id = 1";

    // backup delete tasks info
    private static final String SELECT_BACKUP_DELETE_TASKS = "SELECT tenant_id, 0 AS task_id, incarnation, 0 AS job_id, 'BACKUP SET' AS task_type, backup_set_id AS business_id, 0 AS round_id, 0 AS dest_id, gmt_modified AS start_time, gmt_modified AS end_time, 'COMPLETED' AS status, 0 AS total_ls_count, 0 AS finish_ls_count, '' AS result, '' AS comment, backup_dest AS path FROM __all_backup_set_files  WHERE tenant_id = 1 AND file_status = 'DELETED'";

    /**
     * Six fractional digits, so a restore point 1.5 seconds into a minute prints its seconds as
     * 01.500000.
     */
    private static final DateTimeFormatter RESTORE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * The template is handed to the parent, which exposes it as connectTemplate along with the
     * parameter setters.
     */
    public MysqlPhysicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public void setBackupDestination(String destination) {
        // Validate.notEmpty rejects both null and "" before anything is written.
        Validate.notEmpty(destination, "destination is empty");
        super.setSystemParameter("backup_dest", destination);
    }

    @Override
    public String getBackupDestination() {
        // Returns null when the server reports no backup_dest row.
        return getSystemParameter("backup_dest");
    }

    @Override
    public void setBackupExpireDays(Long days) {
        // Zero is allowed here and is later written as the plain value "0".
        Validate.notNull(days, "days is null");
        Validate.isTrue(days >= 0, "days should be non-negative");
        // A parsed backup_dest_option decides whether retention is stored in that option as well
        // as in the older parameter.
        ObBackupDestOption currentOption = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        if (currentOption != null) {
            ObBackupDestOption updateOption = ObBackupDestOption.builder().recoveryWindow(RecoveryWindowOption.from(days, TimeUnit.DAY)).build();
            // Skips both writes when the stored window already equals the requested one, e.g. a
            // stored 7-day window and days 7.
            if (Objects.equals(currentOption.getRecoveryWindow(), updateOption.getRecoveryWindow())) {
                return;
            }
            setBackupDestOption(currentOption, updateOption);
            // Still updated after the merged option so both settings agree.
            setBackupRecoveryWindow(days);
        } else {
            setBackupRecoveryWindow(days);
        }
    }

    /**
     * Writes the older backup_recovery_window parameter: "0" for zero days, otherwise days with a
     * "d" suffix.
     */
    private void setBackupRecoveryWindow(Long days) {
        if (days == 0) {
            super.setSystemParameter("backup_recovery_window", "0");
            return;
        }
        // Newer servers are read first and skipped when unchanged, e.g. days 7 against a stored
        // "7d".
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_2271)) {
            String recoveryWindow = getSystemParameter("backup_recovery_window");
            if (Objects.equals(days + "d", recoveryWindow)) {
                return;
            }
            super.setSystemParameter("backup_recovery_window", days + "d");
        } else {
            // Older servers may refuse the suffixed form, so an invalid-config error leads to a
            // retry with the bare number; any other server error code is rethrown as a
            // RuntimeException that keeps only the message.
            try {
                super.setSystemParameter("backup_recovery_window", days + "d");
            } catch (OceanBaseException e) {
                if (e.getErrorCode() != OBErrorCodeConstants.OB_ERROR_CODE_INVALID_CONFIG) {
                    throw new RuntimeException(String.format("Operation failed. Error message: %s", e.getMessage()));
                }
                super.setSystemParameter("backup_recovery_window", days);
            }
        }
    }

    @Override
    public void setAutoDeleteExpiredBackup(boolean autoDeleteExpiredBackup) {
        // Follows the same pattern as setBackupExpireDays: merge into backup_dest_option when it
        // exists, then also update the older flag.
        ObBackupDestOption currentOption = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        if (currentOption != null) {
            ObBackupDestOption updateOption = ObBackupDestOption.builder().autoDeleteObsoleteBackup(autoDeleteExpiredBackup).build();
            if (Objects.equals(currentOption.getAutoDeleteObsoleteBackup(), updateOption.getAutoDeleteObsoleteBackup())) {
                return;
            }
            setBackupDestOption(currentOption, updateOption);
            setAutoDeleteBackup(autoDeleteExpiredBackup);
        } else {
            setAutoDeleteBackup(autoDeleteExpiredBackup);
        }
    }

    private void setAutoDeleteBackup(boolean autoDeleteExpiredBackup) {
        // A missing or non-"true" value parses as false, so asking for false in that case writes
        // nothing.
        if (Objects.equals(Boolean.parseBoolean(getSystemParameter("auto_delete_expired_backup")), autoDeleteExpiredBackup)) {
            return;
        }
        super.setSystemParameter("auto_delete_expired_backup", autoDeleteExpiredBackup);
    }

    private void setLogArchiveCheckpointInterval(LogArchiveCheckpointIntervalOption option) {
        // The option's toString form is what is written as the parameter value.
        super.setSystemParameter("log_archive_checkpoint_interval", option.toString());
    }

    @Override
    public void startLogBackup() {
        // Turns on archiving for the whole cluster; the statement carries no tenant or parameters.
        connectTemplate.execute(ARCHIVELOG);
    }

    @Override
    public void stopLogBackup() {
        connectTemplate.execute(NOARCHIVELOG);
    }

    @Override
    public void startFullDataBackup() {
        // The timeout comes from the inherited getTimeoutSeconds, so a long-running backup
        // statement is limited by that setting.
        connectTemplate.update(getTimeoutSeconds(), BACKUP_DATABASE);
    }

    @Override
    public void startIncrementalDataBackup() {
        connectTemplate.update(getTimeoutSeconds(), BACKUP_INCREMENTAL_DATABASE);
    }

    @Override
    public void cancelDataBackup() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void suspendDataBackup() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void resumeDataBackup() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void startTenantBackup(String tenantName, String destination) {
        // Tenant names are quoted and pasted into the text while the destination is bound as a
        // parameter.
        connectTemplate.update(String.format(BACKUP_TENANT, quoteTenantNames(tenantName)), destination);
    }

    /**
     * Splits on commas, trims each name, doubles embedded backticks and wraps the result, e.g. "a,
     * b`c" becomes `a`,`b``c`; an empty string yields a single empty identifier.
     */
    private static String quoteTenantNames(String tenantNames) {
        return Arrays.stream(tenantNames.split(","))
                .map(name -> "`" + escapeIdentifier(name.trim()) + "`")
                .collect(Collectors.joining(","));
    }

    /**
     * Doubling backticks keeps a name inside one quoted identifier; null is passed through
     * unchanged.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    @Override
    public void setObEsiProcess(Boolean enabled) {
        Validate.notNull(enabled, "enabled is null");
        // Null is rejected so the boolean written is always true or false.
        super.setSystemParameter("enable_ob_esi_process", enabled);
    }

    @Override
    public List<ObLogBackupTask> listTenantLogBackupTasks() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Optional<ObLogBackupTask> getLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        // Returns the first row of the newest-round list, or empty when the view has no tenant_id
        // 1 rows.
        return listLatestClusterLogBackupTask(param).stream().findFirst();
    }

    @Override
    public List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        String sql;
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_3247)) {
            sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_BACKUP_ARCHIVELOG_SUMMARY_NEWEST_ROUND_3247, param);
        } else {
            sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_BACKUP_ARCHIVELOG_SUMMARY_NEWEST_ROUND, param);
        }
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
    }

    @Override
    public Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        String sql;
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_3247)) {
            sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_BACKUP_TENANT_ARCHIVELOG_SUMMARY_NEWEST_ROUND_3247, param);
        } else {
            sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_BACKUP_TENANT_ARCHIVELOG_SUMMARY_NEWEST_ROUND, param);
        }
        // The tenant id is passed twice to fill the filter placeholder and the MAX(round) subquery
        // placeholder.
        List<ObLogBackupTask> logBackupTasks = connectTemplate.query(sql, new Object[]{param.getObTenantId(), param.getObTenantId()}, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
        return logBackupTasks.stream().findFirst();
    }

    @Override
    public List<ObLogBackupTask> listLongDelayLogBackupTasks(int thresholdSeconds) {
        String sql;
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_3247)) {
            sql = SELECT_BACKUP_ARCHIVELOG_SUMMARY_LONG_DELAY_3247;
        } else {
            sql = SELECT_BACKUP_ARCHIVELOG_SUMMARY_LONG_DELAY;
        }
        // The threshold is bound in seconds to the single delay placeholder.
        return connectTemplate.query(sql, new Object[]{thresholdSeconds}, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
    }


    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param) {
        // From 3.2.2 the query that reads backup_level is used, binding the system tenant id for
        // both of its placeholders; older servers get the query with a constant 'CLUSTER' level
        // and no bindings.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_322)) {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_CLUSTER_DATA_BACKUP_TASKS_AFTER_OB322, param);
            return connectTemplate.query(sql, new Object[]{BackupConstants.SYS_TENANT_ID, BackupConstants.SYS_TENANT_ID}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        } else {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_CLUSTER_DATA_BACKUP_TASKS, param);
            return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        }
    }

    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param) {
        // Lists tasks of every non-system tenant, with the caller's filters added by the builder.
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_TENANT_DATA_BACKUP_TASKS, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listClusterRunningDataBackupTasks() {
        // "RUNNING" matches the CASE-derived status, which covers every task not yet in FINISH
        // state.
        ObBackupTaskQueryParam param = ObBackupTaskQueryParam.builder().statusList(Collections.singletonList("RUNNING")).build();
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_CLUSTER_DATA_BACKUP_TASKS, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdHours) {
        // thresholdHours fills the INTERVAL placeholder of the failed-task query.
        return connectTemplate.query(SELECT_FAILED_DATA_BACKUP_TASKS, new Object[]{thresholdHours}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays) {
        // Non-empty only when the latest completed backup ended more than thresholdDays ago.
        return connectTemplate.query(SELECT_TOO_OLD_SUCCESSFUL_DATA_BACKUP_TASKS, new Object[]{thresholdDays}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes) {
        // timeoutMinutes fills the INTERVAL placeholder of the timeout query.
        return connectTemplate.query(SELECT_TIMEOUT_DATA_BACKUP_TASKS, new Object[]{timeoutMinutes}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterDataBackupTasks() {
        // Returns a list of at most one row, because the query ends in LIMIT 1.
        return connectTemplate.query(SELECT_LATEST_DATA_BACKUP_TASKS, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask() {
        List<ObDataBackupTask> obDataBackupTasks = connectTemplate.query(SELECT_LATEST_FULL_DATA_BACKUP_TASKS, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        // LIMIT 1 in the SQL makes the first element the only possible one.
        return obDataBackupTasks.stream().findFirst();
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks() {
        return connectTemplate.query(SELECT_LATEST_SUCCESSFUL_FULL_DATA_BACKUP_TASKS, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param) {
        // From 3.2.2 the tenant id is bound three times: twice inside the cluster query and once
        // in the outer tenant filter. Older servers fall back to the cluster list with no tenant
        // binding.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_322)) {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_TENANT_DATA_BACKUP_TASKS_AFTER_OB322, param);
            return connectTemplate.query(sql, new Object[]{param.getObTenantId(), param.getObTenantId(), param.getObTenantId()}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        } else {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_CLUSTER_DATA_BACKUP_TASKS, param);
            return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        }
    }

    @Override
    public void setRestoreThreadNumber(Long restoreThreadNumber) {
        Validate.notNull(restoreThreadNumber, "restore thread number is null");
        // Accepts 0 through 512 inclusive; anything outside throws before the parameter is
        // written.
        Validate.isTrue((0 <= restoreThreadNumber && restoreThreadNumber <= 512), "invalid restore thread number");
        super.setSystemParameter("restore_concurrency", restoreThreadNumber);
    }

    @Override
    public void restore(ObRestoreOption restoreOption) {
        // Validation runs before the SQL is built, so genRestoreSql only sees options that passed
        // the option's own checks.
        restoreOption.validate();
        Pair<String, Object[]> pair = genRestoreSql(restoreOption);
        // The SQL from genRestoreSql is run with its bound values (destination when given,
        // timestamp, then the option string).
        connectTemplate.update(pair.getLeft(), pair.getRight());
    }

    @Override
    public void recoverTable(ObRestoreOption restoreOption) {

    }

    @Override
    public List<ObRestorePreviewItem> restorePreview(ObRestoreOption restoreOption) {
        // Servers before 3.1.2 are refused before any statement runs.
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_312)) {
            throw new RuntimeException("add restore source is not supported before OB v3.1.2");
        }
        restoreOption.validate();
        Pair<String, Object[]> pair = genRestoreSql(restoreOption);
        // Runs the restore statement, which carries a trailing "preview" only when the option's
        // preview flag is set, and then reads the preview rows.
        connectTemplate.update(pair.getLeft(), pair.getRight());
        return connectTemplate.query(SHOW_RESTORE_PREVIEW, new BeanPropertyRowMapper<>(ObRestorePreviewItem.class));
    }

    @Override
    public void addRestoreSource(String backupDest) {
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_312)) {
            throw new RuntimeException("add restore source is not supported before OB v3.1.2");
        }
        // Rejected on servers before 3.1.2; otherwise the destination is bound as the only
        // parameter.
        connectTemplate.update(ADD_RESTORE_SOURCE, backupDest);
    }

    @Override
    public void clearRestoreSource() {
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_312)) {
            throw new RuntimeException("clear restore source is not supported before OB v3.1.2");
        }
        // Same version floor as adding a source; the statement takes no parameters.
        connectTemplate.update(CLEAR_RESTORE_SOURCE);
    }

    @Override
    public void activateStandbyTenant(String tenantName) {

    }

    @Override
    public List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param) {
        // The base SQL depends on the server version through getListRestoreTasksSql, and the
        // builder adds the caller's filters to it.
        String sql = ObBackupSqlBuilder.buildObTaskSql(getListRestoreTasksSql(), param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObRestoreTask.class));
    }

    @Override
    public List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam param) {
        return Collections.emptyList();
    }

    @Override
    public Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId) {
        // A param holding only the job id is built, and the first matching restore task is
        // returned.
        ObRestoreTaskQueryParam param = ObRestoreTaskQueryParam.builder().jobId(jobId).build();
        return listRestoreTasks(param).stream().findFirst();
    }


    @Override
    public boolean checkLogBackupPieceSwitch() {
        ObBackupDestOption option = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        // True only when backup_dest_option exists and carries a piece-switch interval.
        return option != null && option.getLogArchivePieceSwitchInterval() != null;
    }

    @Override
    public boolean checkAutoDeleteExpiredBackup() {
        ObBackupDestOption option = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        // The merged option wins when it holds a value; otherwise the older
        // auto_delete_expired_backup flag is read, and a missing flag counts as false.
        if (option != null && option.getAutoDeleteObsoleteBackup() != null) {
            return option.getAutoDeleteObsoleteBackup();
        }
        return Boolean.parseBoolean(getSystemParameter("auto_delete_expired_backup"));
    }

    @Override
    public String getBackupRecoveryWindow() {
        ObBackupDestOption option = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        if (option != null && option.getRecoveryWindow() != null) {
            // The option's window wins; otherwise the raw older parameter is returned, which may
            // be null.
            return option.getRecoveryWindow().toString();
        }
        return getSystemParameter("backup_recovery_window");
    }

    @Override
    public void setLogBackupPieceSwitch(long days) {
        ObBackupDestOption currentOption = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        // Without a backup_dest_option this method writes nothing, since no older parameter is set
        // for piece switching.
        if (currentOption != null) {
            ObBackupDestOption updateOption = ObBackupDestOption.builder().logArchivePieceSwitchInterval(LogArchivePieceSwitchOption.builder().piece(days).build()).build();
            // Unchanged intervals are skipped, so repeated calls with the same days issue no
            // update.
            if (Objects.equals(currentOption.getLogArchivePieceSwitchInterval(), updateOption.getLogArchivePieceSwitchInterval())) {
                return;
            }
            setBackupDestOption(currentOption, updateOption);
        }
    }

    @Override
    public List<ObBackupSet> listClusterBackupSets() {
        // Unfiltered and unordered list of the cluster's backup set files.
        return connectTemplate.query(SELECT_OB_CLUSTER_BACKUP_SET_FILES, new BeanPropertyRowMapper<>(ObBackupSet.class));
    }

    @Override
    public List<ObBackupSet> listClusterBackupSets(ObTenantBackupSetQueryParam param) {
        // Sorted by newest start time after the builder applies the param filters.
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_OB_CLUSTER_BACKUP_SET_FILES + ORDER_BY_START_TIME_DESC, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObBackupSet.class));
    }

    @Override
    public long countClusterBackupSets(ObTenantBackupSetQueryParam param) {
        // The count SQL is built from the same base without ORDER BY and read as a single Long.
        String sql = ObBackupSqlBuilder.buildObTaskCountSql(SELECT_OB_CLUSTER_BACKUP_SET_FILES, param);
        return connectTemplate.queryForObject(sql, Long.class);
    }

    @Override
    public List<ObBackupPiece> listClusterFrozenBackupPieces() {
        // The system tenant id fills the tenant placeholder of the frozen-piece query.
        return connectTemplate.query(SELECT_FROZEN_BACKUP_PIECE_INFO,
                new Object[]{BackupConstants.SYS_TENANT_ID},
                new BeanPropertyRowMapper<>(ObBackupPiece.class));
    }

    @Override
    public List<ObBackupPiece> listClusterMaxFrozenBackupPieces() {
        Optional<ObBackupPiece> backupPiece = getTenantMaxFrozenBackupPiece(BackupConstants.SYS_TENANT_ID);
        // Wraps the system tenant's newest frozen piece into a list of zero or one element.
        return backupPiece.map(Collections::singletonList).orElse(Collections.emptyList());
    }

    @Override
    public Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long obTenantId) {
        try {
            // queryForObject throws EmptyResultDataAccessException on zero rows, which becomes an
            // empty Optional; more than one row still throws.
            return Optional.ofNullable(connectTemplate.queryForObject(SELECT_MAX_FROZEN_BACKUP_PIECE_INFO, new Object[]{obTenantId, obTenantId}, new BeanPropertyRowMapper<>(ObBackupPiece.class)));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ObBackupPiece> getBackupPiece(Long obTenantId, Long pieceId) {
        try {
            // Looks up one copy-0 piece by tenant and piece id; a missing piece becomes an empty
            // Optional.
            return Optional.ofNullable(connectTemplate.queryForObject(SELECT_BACKUP_PIECE_INFO, new Object[]{obTenantId, pieceId}, new BeanPropertyRowMapper<>(ObBackupPiece.class)));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Long> getBackupPieceIdOfBackupSetDependOn(Long obTenantId, Long backupSetId) {
        // Finds pieces whose start_ts..max_ts range contains the set's start_replay_log_ts; the
        // SQL pins tenant_id to 1, and only backupSetId is bound.
        List<Long> backupPieceList = connectTemplate.query(SELECT_BACKUP_PIECE_OF_BACKUP_SET, new Object[]{backupSetId}, new SingleColumnRowMapper<>(Long.class));
        log.info("backup set depend on backup piece list: {}", backupPieceList);
        // If several pieces match, the first row is returned, in whatever order the server
        // produced.
        return backupPieceList.stream().findFirst();
    }

    private String getListRestoreTasksSql() {
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_2277)) {
            return String.format(SELECT_ALL_RESTORE_TASKS_VERSION_WITH_SOURCE_TENANT, RESTORE_TASKS_SELECT_ITEMS_WITH_WHITE_LIST, RESTORE_PROGRESS_SELECT_ITEMS_WITH_WHITE_LIST, RESTORE_HISTORY_SELECT_ITEMS_WITH_WHITE_LIST);
        } else if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_2274)) {
            return String.format(SELECT_ALL_RESTORE_TASKS_VERSION_WITH_SOURCE_TENANT, RESTORE_TASKS_SELECT_ITEMS, RESTORE_PROGRESS_SELECT_ITEMS, RESTORE_HISTORY_SELECT_ITEMS);
        } else {
            return SELECT_ALL_RESTORE_TASKS_VERSION_WITHOUT_SOURCE_TENANT;
        }
    }

    @Override
    public List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long obTenantId, Date createTime) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public LogArchiveCheckpointIntervalOption getLogBackupPeriod(String tenantName) {
        ObBackupDestOption option = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        // The merged option wins; otherwise the older log_archive_checkpoint_interval is parsed,
        // and null is returned when neither exists.
        if (option != null && option.getLogArchiveCheckpointInterval() != null) {
            return option.getLogArchiveCheckpointInterval();
        }
        String logArchiveIntervalStr = getSystemParameter("log_archive_checkpoint_interval");
        if (logArchiveIntervalStr != null) {
            return LogArchiveCheckpointIntervalOption.from(logArchiveIntervalStr);
        }
        return null;
    }

    @Override
    public void setLogBackupPeriod(String tenantName, LogArchiveCheckpointIntervalOption logBackupIntervalOption) {
        // Delegates to the public setBackupDestOption, which either merges into backup_dest_option
        // or writes the older checkpoint parameter.
        setBackupDestOption(ObBackupDestOption.builder().logArchiveCheckpointInterval(logBackupIntervalOption).build());
    }

    @Override
    public List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        // Deleted backup sets of the cluster are shown as completed delete tasks, newest first;
        // timestamps come from gmt_modified.
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_BACKUP_DELETE_TASKS + ORDER_BY_START_TIME_DESC, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObBackupDeleteTask.class));
    }

    @Override
    public long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskCountSql(SELECT_BACKUP_DELETE_TASKS, param);
        // Counts the same rows without ORDER BY and reads the result as a single Long.
        return connectTemplate.queryForObject(sql, Long.class);
    }

    public String getSystemParameter(String paramName) {
        List<ObParameter> obParameterList;
        // After 2.2.0 the cluster-scope query is used; older servers match the name without a
        // scope filter.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_220)) {
            obParameterList = connectTemplate.query(SHOW_PARAMETERS_LIKE_WITH_CLUSTER_SCOPE, new Object[]{paramName}, new BeanPropertyRowMapper<>(ObParameter.class));
        } else {
            obParameterList = connectTemplate.query(SHOW_PARAMETERS_LIKE, new Object[]{paramName}, new BeanPropertyRowMapper<>(ObParameter.class));
        }
        // Only the first row's value is used, and null means the server returned no row.
        return obParameterList.isEmpty() ? null : obParameterList.get(0).getValue();
    }

    public void setBackupDestOption(ObBackupDestOption option) {
        // With an existing option the new fields are merged in; without one, each non-null field
        // is written to its older parameter and null fields are skipped.
        ObBackupDestOption currentOption = ObBackupDestOption.from(getSystemParameter("backup_dest_option"));
        if (currentOption != null) {
            setBackupDestOption(currentOption, option);
        } else {
            if (option.getRecoveryWindow() != null) {
                setBackupRecoveryWindow(option.getRecoveryWindow().getValue());
            }
            if (option.getAutoDeleteObsoleteBackup() != null) {
                setAutoDeleteBackup(option.getAutoDeleteObsoleteBackup());
            }
            if (option.getLogArchiveCheckpointInterval() != null) {
                // A piece-switch interval in the option has no effect on this branch, because only
                // the three fields above are written.
                setLogArchiveCheckpointInterval(option.getLogArchiveCheckpointInterval());
            }
        }
    }

    private void setBackupDestOption(ObBackupDestOption currentOption, ObBackupDestOption updateOption) {
        // The two-argument form needs an existing option, so a null current option throws before
        // anything is written.
        Validate.notNull(currentOption, "backup_dest_option parameter not exist");
        ObBackupDestOption targetOption = currentOption.updateBy(updateOption);
        // Fields set in updateOption take over the current ones through updateBy, and the built
        // text is written back as backup_dest_option.
        super.setSystemParameter("backup_dest_option", targetOption.build());
    }

    public Pair<String, Object[]> genRestoreSql(ObRestoreOption restoreOption) {
        // Tenant names are escaped for backtick quoting; the destination, timestamp and option
        // string are bound later as parameters.
        String destinationTenantName = escapeIdentifier(restoreOption.getDestinationTenantName());
        String sourceTenantName = escapeIdentifier(restoreOption.getSourceTenantName());
        String backupDestination = restoreOption.getBackupDestination();
        // The restore point is formatted with microsecond precision in the option's own offset.
        String restoreTimestamp = restoreOption.getRestoreOffsetDateTime().format(RESTORE_TIMESTAMP_FORMAT);
        String whiteList = restoreOption.getWhiteList();
        List<String> params = new ArrayList<>();
        // The first three key=value pairs are always present; the later ones are added only when
        // set, and primary_zone must also be non-empty.
        params.add("backup_cluster_name=" + restoreOption.getBackupClusterName());
        params.add("backup_cluster_id=" + restoreOption.getBackupObClusterId());
        params.add("pool_list=" + restoreOption.getResourcePoolList());
        if (restoreOption.getPrimaryZone() != null && !restoreOption.getPrimaryZone().isEmpty()) {
            params.add("primary_zone=" + restoreOption.getPrimaryZone());
        }
        if (restoreOption.getLocality() != null) {
            params.add("locality=" + restoreOption.getLocality());
        }
        if (restoreOption.getKmsEncrypt() != null) {
            params.add("kms_encrypt=" + restoreOption.getKmsEncrypt());
        }
        if (restoreOption.getRestoreJobId() != null) {
            params.add("restore_job_id=" + restoreOption.getRestoreJobId());
        }
        // Pairs are joined with "&", e.g.
        // "backup_cluster_name=c1&backup_cluster_id=1&pool_list=p1".
        String paramString = String.join("&", params);
        boolean isWhiteListNotBlank = StringUtils.isNotBlank(whiteList);
        // A non-blank white list switches to the table template, whose first %s receives the white
        // list.
        String sqlTemplate = isWhiteListNotBlank ? RESTORE_TABLE_TEMPLATE_PREFIX : RESTORE_TENANT_TEMPLATE_PREFIX;
        Object[] vars;
        // A non-blank destination adds an "at ?" clause and puts the destination first among the
        // bound values, so the values follow placeholder order: at, until, with.
        if (StringUtils.isNotBlank(backupDestination)) {
            sqlTemplate = sqlTemplate + " at ?";
            vars = new Object[]{backupDestination, restoreTimestamp, paramString};
        } else {
            vars = new Object[]{restoreTimestamp, paramString};
        }
        sqlTemplate = sqlTemplate + " until ? with ?";
        // For destination tenant t2 and source t1 with a destination and no white list, the result
        // is "alter system restore `t2` from `t1` at ? until ? with ?".
        String sql = isWhiteListNotBlank ? String.format(sqlTemplate, whiteList, destinationTenantName, sourceTenantName) : String.format(sqlTemplate, destinationTenantName, sourceTenantName);
        if (restoreOption.isPreview()) {
            // The preview suffix is added after the with clause, so the bound values are
            // unchanged.
            sql = sql + " preview";
        }
        return Pair.of(sql, vars);
    }

    @Override
    public List<ObBackupParameter> getObBackupParameter(List<String> parameters) {
        List<ObBackupParameter> params = new ArrayList<>();
        // Runs one parameter query per name and keeps the input order; a missing parameter gets a
        // null value, not an error.
        for (String parameter : parameters) {
            String value = getSystemParameter(parameter);
            ObBackupParameter param = ObBackupParameter.builder().name(parameter).value(value).build();
            params.add(param);
        }
        return params;
    }
}
