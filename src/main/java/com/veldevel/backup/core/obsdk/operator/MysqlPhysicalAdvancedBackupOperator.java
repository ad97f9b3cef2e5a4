/*
 * Drives physical backup work on a database cluster through the inherited connectTemplate. It
 * issues archive, backup, cancel, restore, table-recovery and standby-activation statements, and
 * reads jobs, backup sets, archive pieces, delete tasks and delete policies from CDB_OB_* views.
 * Query text is kept in static constants built by joining shared fragments. Methods pick a
 * fragment by server version, append tenant filters and ORDER BY, may pass the text through
 * ObBackupSqlBuilder with a query param, and then map rows onto model beans whose property names
 * match the column aliases. Restore and table recovery bind '?' placeholders by position, so the
 * clauses they append must line up with the order of the arguments they pass.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.obsdk.AbstractBackupParameterOperator;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.backup.core.obsdk.model.ObBackupDeletePolicy;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupParameter;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupSet;
import com.veldevel.backup.core.obsdk.model.ObDataBackupDest;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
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

import java.time.OffsetDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * Keeps no state of its own beyond what AbstractBackupParameterOperator holds. Each method builds
 * its SQL afresh and runs it on connectTemplate, using the inherited getTimeoutSeconds for
 * commands and getQueryTimeoutSeconds for one read.
 */
public class MysqlPhysicalAdvancedBackupOperator extends AbstractBackupParameterOperator implements PhysicalBackupOperator {

    // 归档模式相关
    private static final String ARCHIVELOG = "alter system archivelog";
    /**
     * Paired with ARCHIVELOG above: startLogBackup runs that statement and stopLogBackup runs this
     * one. Both go through execute with no bound values and no timeout argument.
     */
    private static final String NOARCHIVELOG = "alter system noarchivelog";

    // 备份数据
    private static final String BACKUP_DATABASE = "alter system backup database";
    /**
     * Chosen only by startFullDataBackup(ObBackupOption), and only when the server is past
     * OB_VERSION_4210 and the option asks for plus archivelog. In every other case the plain
     * BACKUP_DATABASE text is used.
     */
    private static final String BACKUP_DATABASE_PLUS_ARCHIVELOG = "alter system backup database plus archivelog";
    /**
     * Used by both incremental entry points. The text carries no placeholder, so when a
     * description is present the caller appends ' description = ?' and binds the description to
     * it.
     */
    private static final String BACKUP_INCREMENTAL_DATABASE = "alter system backup incremental database";

    // 取消备份
    private static final String CANCEL_BACKUP_DATABASE = "alter system cancel backup";
    private static final String CANCEL_BACKUP_TENANT = "alter system cancel backup tenant %s";


    // 查询备份路径
    private static final String SELECT_OB_CLUSTER_BACKUP_DEST = "SELECT tenant_id, value AS data_backup_dest FROM CDB_OB_BACKUP_PARAMETER WHERE name = 'data_backup_dest'";

    // 备份保留策略
    private static final String SELECT_OB_CLUSTER_BACKUP_DELETE_POLICY = "SELECT tenant_id, policy_name, recovery_window FROM CDB_OB_BACKUP_DELETE_POLICY WHERE policy_name = ?";

    // 备份保留策略
    private static final String SELECT_OB_TENANT_BACKUP_DELETE_POLICY = "SELECT tenant_id, policy_name, recovery_window FROM CDB_OB_BACKUP_DELETE_POLICY WHERE policy_name = ? and tenant_id = ?";

    // 查询归档任务基础
    private static final String SELECT_OB_LOG_ARCHIVE_RIGHT_JOIN_BASE = "SELECT tenant_id as _tenant_id, "
            + "max(round_id) as _round_id "
            + "FROM CDB_OB_ARCHIVELOG_SUMMARY "
            + "GROUP BY _tenant_id";

    // 查询最新的备份与归档信息基础
    private static final String SELECT_OB_CLUSTER_LATEST_LOG_ARCHIVE_BASE = "SELECT "
            + "incarnation, round_id AS log_archive_round, tenant_id, path AS backup_dest, "
            + "IF(start_scn_display != '', start_scn_display, NULL) AS min_first_time, "
            + "IF(checkpoint_scn_display != '', checkpoint_scn_display, NULL) AS max_next_time, "
            + "status, IF(checkpoint_scn != '', truncate((time_to_usec(now()) - checkpoint_scn / 1000) / 1000000, 4), NULL) AS delay, now(6) AS check_time "
            + "FROM CDB_OB_ARCHIVELOG_SUMMARY "
            + "WHERE round_id = (SELECT MAX(round_id) FROM CDB_OB_ARCHIVELOG_SUMMARY) LIMIT 1";

    // 查询各租户最新归档任务信息基础
    private static final String SELECT_OB_CLUSTER_ALL_TENANTS_LATEST_LOG_ARCHIVE_BASE = "SELECT "
            + "incarnation, round_id AS log_archive_round, tenant_id, path AS backup_dest, "
            + "IF(start_scn_display != '', start_scn_display, NULL) AS min_first_time, "
            + "IF(checkpoint_scn_display != '', checkpoint_scn_display, NULL) AS max_next_time, "
            + "status, IF(checkpoint_scn != '', truncate((time_to_usec(now()) - checkpoint_scn / 1000) / 1000000, 4), NULL) AS delay, now(6) AS check_time "
            + "FROM CDB_OB_ARCHIVELOG_SUMMARY "
            + "RIGHT JOIN (" + SELECT_OB_LOG_ARCHIVE_RIGHT_JOIN_BASE + " ) AS t "
            + "ON tenant_id = t._tenant_id and round_id = t._round_id";

    // 查询某租户最新归档任务信息基础
    private static final String SELECT_OB_TENANT_LATEST_LOG_ARCHIVE_BASE = "SELECT "
            + "incarnation, round_id AS log_archive_round, tenant_id, path AS backup_dest, "
            + "IF(start_scn_display != '', start_scn_display, NULL) AS min_first_time, "
            + "IF(checkpoint_scn_display != '', checkpoint_scn_display, NULL) AS max_next_time, "
            + "status, IF(checkpoint_scn != '', truncate((time_to_usec(now()) - checkpoint_scn / 1000) / 1000000, 4), NULL) AS delay, now(6) AS check_time "
            + "FROM CDB_OB_ARCHIVELOG_SUMMARY "
            + "WHERE tenant_id = ? AND round_id = (SELECT MAX(round_id) FROM CDB_OB_ARCHIVELOG_SUMMARY WHERE tenant_id = ?)";

    // 查询归档延迟（秒）大于等于指定值的归档任务
    private static final String SELECT_OB_LOG_ARCHIVE_LONG_DELAY = "SELECT * "
            + "FROM (" + SELECT_OB_CLUSTER_ALL_TENANTS_LATEST_LOG_ARCHIVE_BASE + ") "
            + "WHERE delay >= ?";

    // 查询备份任务基础
    public static final String SELECT_OB_BACKUP_JOBS_BASE = "SELECT "
            + "job_id, incarnation, job.tenant_id AS tenant_id, job.backup_set_id AS backup_set_id, backup_type, path AS backup_dest, "
            + "start_timestamp AS start_time, end_timestamp AS end_time, now(6) AS check_time, "
            + "status, comment, description, 'TENANT' AS backup_level, "
            + "file.min_restore_scn_display AS snapshot_version_time, output_bytes "
            + "FROM ( "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, NULL AS end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOBS "
            + "UNION "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOB_HISTORY ) job "
            // 用于获取快照版本的时间戳字段
            + "LEFT JOIN ("
            + "SELECT tenant_id AS tid, backup_set_id, min_restore_scn_display, output_bytes FROM CDB_OB_BACKUP_SET_FILES"
            + ") file "
            + "ON job.tenant_id = file.tid "
            + "AND job.backup_set_id = file.backup_set_id";

    // 查询备份任务基础(含progress字段)
    private static final String SELECT_OB_BACKUP_JOBS_WITH_PROGRESS_BASE = "SELECT "
        + "job_id, incarnation, job.tenant_id AS tenant_id, job.backup_set_id AS backup_set_id, backup_type, path AS backup_dest, "
        + "start_timestamp AS start_time, end_timestamp AS end_time, now(6) AS check_time, task.data_progress AS data_progress, "
        + "status, comment, description, 'TENANT' AS backup_level, "
        + "file.min_restore_scn_display AS snapshot_version_time, output_bytes "
        + "FROM ( "
        + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, NULL AS end_timestamp, status, comment, description "
        + "FROM CDB_OB_BACKUP_JOBS "
        + "UNION "
        + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, end_timestamp, status, comment, description "
        + "FROM CDB_OB_BACKUP_JOB_HISTORY ) job "
        // 用于获取快照版本的时间戳字段
        + "LEFT JOIN ("
        + "SELECT tenant_id AS tid, backup_set_id, min_restore_scn_display, output_bytes FROM CDB_OB_BACKUP_SET_FILES"
        + ") file "
        + "ON job.tenant_id = file.tid "
        + "AND job.backup_set_id = file.backup_set_id "
        + "LEFT JOIN ("
        + "SELECT tenant_id AS tid, backup_set_id, data_progress FROM CDB_OB_BACKUP_TASKS"
        + ") task "
        + "ON job.tenant_id = task.tid "
        + "AND job.backup_set_id = task.backup_set_id";

    // 同集群所有租户查询
    private static final String SELECT_OB_CLUSTER_BACKUP_JOBS_BASE = "SELECT "
            + "job_id, incarnation, job.tenant_id AS tenant_id, job.backup_set_id AS backup_set_id, backup_type, path AS backup_dest, "
            + "start_timestamp AS start_time, end_timestamp AS end_time, now(6) AS check_time, "
            + "status, comment, description, 'TENANT' AS backup_level, "
            + "file.min_restore_scn_display AS snapshot_version_time, output_bytes "
            + "FROM ( "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, NULL AS end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOBS "
            + "UNION "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOB_HISTORY ) job "
            // 用于获取快照版本的时间戳字段
            + "LEFT JOIN ("
            + "SELECT tenant_id AS tid, backup_set_id, min_restore_scn_display, output_bytes FROM CDB_OB_BACKUP_SET_FILES"
            + ") file "
            + "ON job.tenant_id = file.tid "
            + "AND job.backup_set_id = file.backup_set_id "
            + "WHERE tenant_id != 1";

    // 排序
    private static final String ORDER_BY_START_TIME_DESC = " ORDER BY start_time DESC";

    // 查询失败任务
    private static final String SELECT_OB_BACKUP_FAILED_JOBS = "SELECT * FROM (" + SELECT_OB_CLUSTER_BACKUP_JOBS_BASE + ") "
            + "WHERE status = 'FAILED' "
            + "AND end_time > date_sub(now(), INTERVAL ? HOUR)";

    // 查询各租户最近一次成功且结束时间早于指定天数的备份任务
    private static final String SELECT_OB_BACKUP_TOO_OLD_SUCCESSFUL_JOBS = "SELECT * FROM (" + SELECT_OB_CLUSTER_BACKUP_JOBS_BASE + ") tmp "
            + "WHERE status = 'COMPLETED' "
            + "AND end_time < date_sub(now(), INTERVAL ? DAY) "
            + "AND end_time = ( "
            + "SELECT max(end_time) FROM (" + SELECT_OB_CLUSTER_BACKUP_JOBS_BASE
            + ") "
            + "WHERE status = 'COMPLETED' "
            + "AND tenant_id = tmp.tenant_id"
            + ")";

    // 查询超时的备份任务
    private static final String SELECT_OB_BACKUP_TIMEOUT_JOBS = "SELECT * FROM (" + SELECT_OB_CLUSTER_BACKUP_JOBS_BASE + ") "
            + "WHERE (status = 'DOING' OR status = 'INIT') "
            + "AND start_time < date_sub(now(), INTERVAL ? MINUTE)";

    // 查询备份任务右关联基础
    private static final String SELECT_OB_BACKUP_RIGHT_JOIN_BASE = "SELECT "
            + "max(job_id) as _job_id, tenant_id as _tenant_id "
            + "FROM ( "
            + "SELECT job_id, tenant_id, backup_type, status "
            + "FROM CDB_OB_BACKUP_JOBS "
            + "UNION "
            + "SELECT job_id, tenant_id, backup_type, status "
            + "FROM CDB_OB_BACKUP_JOB_HISTORY "
            + ") "
            + "WHERE tenant_id != 1 "
            + "GROUP BY tenant_id";

    // 查询最近一次成功全备的右关联基础
    private static final String SELECT_OB_BACKUP_SUCCESSFUL_FULL_JOBS_RIGHT_JOIN_BASE = "SELECT "
            + "max(job_id) as _job_id, tenant_id as _tenant_id "
            + "FROM ( "
            + "SELECT job_id, tenant_id, backup_type, status "
            + "FROM CDB_OB_BACKUP_JOBS "
            + "UNION "
            + "SELECT job_id, tenant_id, backup_type, status "
            + "FROM CDB_OB_BACKUP_JOB_HISTORY "
            + ") "
            + "WHERE tenant_id != 1 "
            + "AND backup_type = 'FULL' "
            + "AND status = 'COMPLETED' "
            + "GROUP BY tenant_id";

    // 查询各租户最近一次成功的全量备份任务
    private static final String SELECT_OB_BACKUP_LATEST_SUCCESSFUL_FULL_JOBS = "SELECT "
            + "job_id, incarnation, job.tenant_id AS tenant_id, job.backup_set_id AS backup_set_id, backup_type, path AS backup_dest, "
            + "start_timestamp AS start_time, end_timestamp AS end_time, now(6) AS check_time, "
            + "status, comment, description, 'TENANT' AS backup_level, "
            + "file.min_restore_scn_display AS snapshot_version_time, output_bytes "
            + "FROM ( "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, NULL AS end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOBS "
            + "UNION "
            + "SELECT job_id, incarnation, tenant_id, backup_set_id, backup_type, path, start_timestamp, end_timestamp, status, comment, description "
            + "FROM CDB_OB_BACKUP_JOB_HISTORY ) job "
            // 用于获取快照版本的时间戳字段
            + "LEFT JOIN ("
            + "SELECT tenant_id AS tid, backup_set_id, min_restore_scn_display, output_bytes FROM CDB_OB_BACKUP_SET_FILES"
            + ") file "
            + "ON job.tenant_id = file.tid "
            + "AND job.backup_set_id = file.backup_set_id "
            + "RIGHT JOIN ("
            + SELECT_OB_BACKUP_SUCCESSFUL_FULL_JOBS_RIGHT_JOIN_BASE + " "
            + ") AS t "
            + "ON job_id = t._job_id "
            + "AND tenant_id = t._tenant_id "
            + "ORDER BY start_time DESC";

    /**
     * Its single placeholder receives the restore thread number once setRestoreThreadNumber has
     * checked it. The statement names tenant = all rather than a single tenant.
     */
    private static final String SET_RESTORE_CONCURRENCY = "alter system set log_restore_concurrency = ? tenant = all";

    // 恢复租户
    private static final String RESTORE_TENANT = "alter system restore `%s` from ? until %s with ? description = ?";
    /**
     * Same shape as RESTORE_TENANT with the key clause inserted before the description.
     * restoreTenant therefore binds five values in this order: backup destination, the '&'-joined
     * option string, key path, password and description. The two %s slots take the quoted tenant
     * name and the SCN=... until clause.
     */
    private static final String RESTORE_TENANT_WITH_TDE_ENCRYPT = "alter system restore `%s` from ? until %s with ? with key from ? encrypted by ? description = ?";

    // 恢复表
    private static final String RECOVER_TABLE = "alter system recover table %s to tenant `%s` from ? until %s with ? %s";

    // 附属选项
    private static final String WITH_KEY_INFO = " with key from ? encrypted by ?";
    /**
     * Each remap prefix starts with a space, so recoverTableInternal can append it straight onto
     * the growing extra string. The list text that follows each prefix is inserted as written and
     * binds no value.
     */
    private static final String REMAP_TABLE = " remap table ";
    private static final String REMAP_TABLEGROUP = " remap tablegroup ";
    private static final String REMAP_TABLESPACE = " remap tablespace ";
    /**
     * Besides WITH_KEY_INFO, this is the only optional clause that carries a placeholder.
     * recoverTableInternal appends it last because its value is bound after the key path and
     * password.
     */
    private static final String DESCRIPTION = " description=?";

    // 激活备租户
    private static final String ACTIVATE_STANDBY_TENANT = "alter system activate standby tenant ?";

    // 查询恢复任务右关联基础
    private static final String SELECT_OB_RESTORE_RIGHT_JOIN_BASE = "SELECT "
            + "job_id AS _job_id, max(tenant_id) as _tenant_id "
            + "FROM ( "
            + "SELECT job_id, tenant_id "
            + "FROM CDB_OB_RESTORE_PROGRESS "
            + "UNION "
            + "SELECT job_id, tenant_id "
            + "FROM CDB_OB_RESTORE_HISTORY "
            + ") GROUP BY _job_id";

    // 查询恢复任务基础(不含进度)
    // 版本判别在调用处
    private static final String SELECT_OB_RESTORE_JOBS_BASE = "SELECT "
            + "job_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, "
            + "restore_tenant_name, restore_tenant_id, restore_option, "
            + "restore_scn_display AS restore_finish_timestamp, "
            + "start_timestamp AS start_time, finish_timestamp AS completion_time, "
            + "status, comment AS error_msg, description "
            + "FROM ( "
            + "SELECT job_id, tenant_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, restore_tenant_name, "
            + "restore_tenant_id, restore_option, restore_scn_display, start_timestamp, NULL AS finish_timestamp, status, NULL AS comment, description "
            + "FROM CDB_OB_RESTORE_PROGRESS "
            + "UNION "
            + "SELECT job_id, tenant_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, restore_tenant_name, "
            + "restore_tenant_id, restore_option, restore_scn_display, start_timestamp, finish_timestamp, status, comment, description "
            + "FROM CDB_OB_RESTORE_HISTORY "
            + ") "
            + "RIGHT JOIN ("
            + SELECT_OB_RESTORE_RIGHT_JOIN_BASE + " "
            + ") AS t "
            + "ON job_id = t._job_id "
            + "AND tenant_id = t._tenant_id";

    // 查询恢复任务基础(含进度)
    // 版本判别在调用处
    private static final String SELECT_OB_RESTORE_JOBS_WITH_PROGRESS_BASE = "SELECT "
        + "job_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, "
        + "restore_tenant_name, restore_tenant_id, restore_option, "
        + "restore_scn_display AS restore_finish_timestamp, "
        + "IF(recover_scn_display != '', recover_scn_display, NULL) AS restore_current_timestamp, "
        + "start_timestamp AS start_time, finish_timestamp AS completion_time, "
        + "restore_progress AS data_restore_progress, recover_progress AS log_restore_progress, "
        + "status, comment AS error_msg, description "
        + "FROM ( "
        + "SELECT job_id, tenant_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, "
        + "restore_tenant_name, restore_tenant_id, restore_option, restore_scn_display, recover_scn_display, start_timestamp, NULL AS finish_timestamp, "
        + "status, restore_progress, recover_progress, NULL AS comment, description "
        + "FROM CDB_OB_RESTORE_PROGRESS "
        + "UNION "
        + "SELECT job_id, tenant_id, backup_cluster_name, backup_tenant_name, backup_tenant_id, backup_dest, "
        + "restore_tenant_name, restore_tenant_id, restore_option, restore_scn_display, NULL as recover_scn_display, start_timestamp, finish_timestamp, "
        + "status, NULL AS restore_progress, NULL AS recover_progress, comment, description "
        + "FROM CDB_OB_RESTORE_HISTORY "
        + ") "
        + "RIGHT JOIN ("
        + SELECT_OB_RESTORE_RIGHT_JOIN_BASE + " "
        + ") AS t "
        + "ON job_id = t._job_id "
        + "AND tenant_id = t._tenant_id";

    /**
     * Unions current and historical table-recovery jobs and keeps only rows with tenant_id = 1 in
     * both halves. start_timestamp is selected twice: once under its own name for the ORDER BY
     * used by the derived constants, and once aliased start_time to match the other job queries in
     * this class.
     */
    private static final String SELECT_RECOVER_TABLE_JOBS_BASE = "SELECT "
            + "tenant_id, job_id, start_timestamp, start_timestamp AS start_time, finish_timestamp, status, aux_tenant_name, target_tenant_name, import_all, "
            + "db_list, table_list, RESTORE_SCN_DISPLAY as restore_timestamp, restore_option, backup_dest, backup_set_list, backup_piece_list, "
            + "backup_passwd, external_kms_info, remap_db_list, remap_table_list, remap_tablegroup_list, remap_tablespace_list, "
            + "result, comment, description FROM CDB_OB_RECOVER_TABLE_JOBS WHERE tenant_id = 1 UNION SELECT "
            + "tenant_id, job_id, start_timestamp, start_timestamp AS start_time, finish_timestamp, status, aux_tenant_name, target_tenant_name, import_all, "
            + "db_list, table_list, RESTORE_SCN_DISPLAY as restore_timestamp, restore_option, backup_dest, backup_set_list, backup_piece_list, "
            + "backup_passwd, external_kms_info, remap_db_list, remap_table_list, remap_tablegroup_list, remap_tablespace_list, "
            + "result, comment, description FROM CDB_OB_RECOVER_TABLE_JOB_HISTORY WHERE tenant_id = 1";

    // 查询表恢复任务基础
    private static final String SELECT_RECOVER_TABLE_JOBS = SELECT_RECOVER_TABLE_JOBS_BASE + " ORDER BY start_timestamp DESC";

    // 根据描述查询表恢复任务基础
    private static final String SELECT_RECOVER_TABLE_JOBS_BY_DESCRIPTION = "SELECT * FROM (" + SELECT_RECOVER_TABLE_JOBS_BASE + ") WHERE description = ?" + " ORDER BY start_timestamp DESC";

    // 查询备份集基础
    private static final String SELECT_OB_BACKUP_SET_FILES_BASE = "SELECT "
            + "tenant_id, incarnation, backup_set_id, dest_id, backup_type, prev_full_backup_set_id, "
            + "prev_inc_backup_set_id, start_timestamp AS start_time, end_timestamp AS end_time, "
            + "status, file_status, plus_archivelog, start_replay_scn, "
            + "start_replay_scn_display AS start_replay_ts, min_restore_scn, "
            + "min_restore_scn_display AS min_restore_ts, output_bytes, path "
            + "FROM CDB_OB_BACKUP_SET_FILES";

    // 同集群所有租户备份集文件查询
    private static final String SELECT_OB_CLUSTER_BACKUP_SET_FILES = SELECT_OB_BACKUP_SET_FILES_BASE + " WHERE tenant_id != 1";

    // 查询各租户最大冻结归档日志片的右关联基础
    private static final String SELECT_OB_FROZEN_ARCHIVELOG_PIECE_RIGHT_JOIN_BASE = "SELECT "
            + "tenant_id as _tenant_id, "
            + "max(piece_id) as _piece_id "
            + "FROM CDB_OB_ARCHIVELOG_PIECE_FILES "
            + "WHERE status = 'FROZEN' "
            + "AND file_status = 'AVAILABLE' "
            + "GROUP BY _tenant_id";

    // 查询归档日志基础
    private static final String SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE = "SELECT "
            + "tenant_id, round_id, piece_id AS backup_piece_id, dest_id, 0 as copy_id, start_scn_display AS start_ts, "
            + "checkpoint_scn_display AS checkpoint_ts, SCN_TO_TIMESTAMP(max_scn) as max_ts, 1 as start_piece_id, "
            + "status, file_status, path, output_bytes, compatible FROM CDB_OB_ARCHIVELOG_PIECE_FILES";

    // 同集群所有租户冻结归档日志片查询
    private static final String SELECT_OB_CLUSTER_FROZEN_ARCHIVELOG_PIECE_FILES = SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE + " WHERE tenant_id != 1 "
            + "AND status = 'FROZEN' "
            + "AND file_status = 'AVAILABLE'";

    // 同集群所有租户最大冻结归档日志片查询
    private static final String SELECT_OB_CLUSTER_MAX_FROZEN_ARCHIVELOG_PIECE = SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE + " "
            + "RIGHT JOIN ("
            + SELECT_OB_FROZEN_ARCHIVELOG_PIECE_RIGHT_JOIN_BASE
            + " ) AS t "
            + "ON tenant_id = t._tenant_id "
            + "AND piece_id = t._piece_id";

    // 某租户最大冻结归档日志片查询
    private static final String SELECT_OB_TENANT_MAX_FROZEN_ARCHIVELOG_PIECE = SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE + " "
            + "WHERE tenant_id = ? AND piece_id = (SELECT MAX(piece_id) FROM CDB_OB_ARCHIVELOG_PIECE_FILES WHERE tenant_id = ? AND status = 'FROZEN' AND file_status = 'AVAILABLE')";

    // 查询归档日志片文件
    private static final String SELECT_OB_TENANT_ARCHIVELOG_PIECE_FILE = SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE + " "
            + "WHERE tenant_id = ? "
            + "AND piece_id = ?";

    // 查询备份集所依赖的日志备份片
    private static final String SELECT_OB_TENANT_BACKUP_PIECE_OF_BACKUP_SET = "SELECT "
            + "t1.piece_id AS backup_piece_id "
            + "FROM CDB_OB_ARCHIVELOG_PIECE_FILES AS t1, (SELECT start_replay_scn FROM CDB_OB_BACKUP_SET_FILES WHERE tenant_id = ? AND backup_set_id = ?) AS t2 "
            + "WHERE t2.start_replay_scn >= t1.start_scn AND t2.start_replay_scn <= t1.checkpoint_scn "
            + "AND t1.tenant_id = ?";

    // 查询指定租户，在某个时间戳后的日志备份piece
    private static final String SELECT_TENANT_FROZEN_LOG_PIECE_AFTER_TIME = SELECT_OB_ARCHIVELOG_PIECE_FILES_BASE + " "
            + "WHERE tenant_id = ? AND status = 'FROZEN' AND file_status = 'AVAILABLE' and SCN_TO_TIMESTAMP(checkpoint_scn) >= ?";

    // 查询备份删除任务基础
    private static final String SELECT_BACKUP_DELETE_TASKS = "SELECT "
        + "tenant_id, task_id, incarnation, job_id, task_type, id AS business_id, round_id, dest_id, "
        + "start_timestamp AS start_time, end_timestamp AS end_time, "
        + "status, total_ls_count, finish_ls_count, result, comment, path "
        + "FROM ( "
        + " SELECT tenant_id, task_id, incarnation, job_id, task_type, id, round_id, dest_id, start_timestamp, end_timestamp, status, total_ls_count, finish_ls_count, result, comment, path FROM CDB_OB_BACKUP_DELETE_TASKS "
        + " UNION "
        + " SELECT tenant_id, task_id, incarnation, job_id, task_type, id, round_id, dest_id, start_timestamp, end_timestamp, status, total_ls_count, finish_ls_count, result, comment, path FROM CDB_OB_BACKUP_DELETE_TASK_HISTORY )";

    // 查询备份删除任务基础(4.5.1.0之后的版本)
    private static final String SELECT_BACKUP_DELETE_TASKS_V451 = "SELECT "
        + "tenant_id, task_id, incarnation, job_id, task_type, id AS business_id, round_id, dest_id, "
        + "start_timestamp AS start_time, end_timestamp AS end_time, "
        + "status, total_task_count AS total_ls_count, finish_task_count AS finish_ls_count, result, comment, path "
        + "FROM ( "
        + " SELECT tenant_id, task_id, incarnation, job_id, task_type, id, round_id, dest_id, start_timestamp, end_timestamp, status, total_task_count, finish_task_count, result, comment, path FROM CDB_OB_BACKUP_DELETE_TASKS "
        + " UNION "
        + " SELECT tenant_id, task_id, incarnation, job_id, task_type, id, round_id, dest_id, start_timestamp, end_timestamp, status, total_task_count, finish_task_count, result, comment, path FROM CDB_OB_BACKUP_DELETE_TASK_HISTORY )";

    /**
     * Passes the template to the superclass, which exposes it as connectTemplate. Every query and
     * command below runs through that one template.
     */
    public MysqlPhysicalAdvancedBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public void setBackupDestination(String destination) {
    }

    @Override
    public String getBackupDestination() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Reads the data_backup_dest parameter row of each tenant from CDB_OB_BACKUP_PARAMETER. The
     * value column is aliased data_backup_dest so BeanPropertyRowMapper can fill the matching
     * ObDataBackupDest property.
     */
    public List<ObDataBackupDest> listBackupDestination() {
        return connectTemplate.query(SELECT_OB_CLUSTER_BACKUP_DEST, new BeanPropertyRowMapper<>(ObDataBackupDest.class));
    }

    @Override
    public void setBackupExpireDays(Long days) {

    }

    @Override
    public void setAutoDeleteExpiredBackup(boolean autoDeleteExpiredBackup) {

    }

    /**
     * Unlike the backup commands, which call update with getTimeoutSeconds, archive start and stop
     * go through execute and pass no timeout.
     */
    @Override
    public void startLogBackup() {
        connectTemplate.execute(ARCHIVELOG);
    }

    @Override
    public void stopLogBackup() {
        connectTemplate.execute(NOARCHIVELOG);
    }

    /**
     * Runs BACKUP_DATABASE with neither a description nor plus archivelog. The overload that takes
     * an option adds both when asked.
     */
    @Override
    public void startFullDataBackup() {
        connectTemplate.update(getTimeoutSeconds(), BACKUP_DATABASE);
    }

    @Override
    public void startIncrementalDataBackup() {
        connectTemplate.update(getTimeoutSeconds(), BACKUP_INCREMENTAL_DATABASE);
    }

    /**
     * Picks the statement text first and then decides whether to bind a description, so any
     * combination of the two can occur. For example, a server past OB_VERSION_4210 with
     * isPlusArchivelog true and description "nightly" runs BACKUP_DATABASE_PLUS_ARCHIVELOG + "
     * description = ?" with "nightly" bound. The option must not be null, because getDescription
     * is read on every path.
     */
    public void startFullDataBackup(ObBackupOption option) {
        String sql;
        // The version check is evaluated first. On older servers the plus-archivelog flag is not
        // even read, and the plain statement runs without error.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4210) && option.isPlusArchivelog()) {
            // 4.2.1版本支持plus archivelog备份
            sql = BACKUP_DATABASE_PLUS_ARCHIVELOG;
        } else {
            sql = BACKUP_DATABASE;
        }

        // isNotBlank treats a description made only of spaces as absent, so such a value adds no
        // clause.
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(), sql + " description = ?", option.getDescription());
        } else {
            connectTemplate.update(getTimeoutSeconds(), sql);
        }
    }

    /**
     * Has no plus-archivelog branch. Without a usable description it falls back to the
     * parameterless incremental method, so both paths share one statement constant.
     */
    public void startIncrementalDataBackup(ObBackupOption option) {
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(), BACKUP_INCREMENTAL_DATABASE + " description = ?",
                option.getDescription());
        } else {
            startIncrementalDataBackup();
        }
    }

    /**
     * Cancels through the cluster-level statement and names no tenant.
     */
    @Override
    public void cancelDataBackup() {
        connectTemplate.execute(CANCEL_BACKUP_DATABASE);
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
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setObEsiProcess(Boolean enabled) {

    }

    @Override
    public List<ObLogBackupTask> listTenantLogBackupTasks() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The base text keeps only the highest round_id in CDB_OB_ARCHIVELOG_SUMMARY and ends in LIMIT
     * 1, and findFirst turns an empty result into Optional.empty. delay is computed in SQL as
     * (time_to_usec(now()) - checkpoint_scn / 1000) / 1000000, truncated to four decimal places,
     * and is NULL while checkpoint_scn is empty. For example, checkpoint_scn / 1000 lying
     * 60,000,000 below time_to_usec(now()) gives a delay of 60.0000.
     */
    @Override
    public Optional<ObLogBackupTask> getLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_OB_CLUSTER_LATEST_LOG_ARCHIVE_BASE, param);
        List<ObLogBackupTask> logBackupTasks = connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
        return logBackupTasks.stream().findFirst();
    }

    /**
     * Returns one row per tenant. The inner grouping picks each tenant's max round_id, and the
     * RIGHT JOIN keeps the summary row matching that tenant and round, so each entry describes
     * that tenant's newest archive round.
     */
    @Override
    public List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_OB_CLUSTER_ALL_TENANTS_LATEST_LOG_ARCHIVE_BASE, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
    }

    /**
     * The tenant id is bound twice because the base text has two placeholders: one for the outer
     * tenant filter and one inside the MAX(round_id) subquery. Both receive the same id, so the
     * round is the tenant's own latest.
     */
    @Override
    public Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_OB_TENANT_LATEST_LOG_ARCHIVE_BASE, param);
        List<ObLogBackupTask> logBackupTasks = connectTemplate.query(sql, new Object[]{param.getObTenantId(), param.getObTenantId()}, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
        return logBackupTasks.stream().findFirst();
    }

    /**
     * Chooses the job query by server version. Past OB_VERSION_4213, the text also LEFT JOINs
     * CDB_OB_BACKUP_TASKS on tenant and backup_set_id to expose data_progress; otherwise that
     * column is absent and the bean property is left unset. Both texts union running jobs, whose
     * end_time is NULL, with history rows, and both end in a join condition with no WHERE.
     */
    public String getBackupJobBaseSql() {
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4213)) {
            return SELECT_OB_BACKUP_JOBS_WITH_PROGRESS_BASE;
        } else {
            return SELECT_OB_BACKUP_JOBS_BASE;
        }
    }

    /**
     * After OB_VERSION_4510 the text reads total_task_count and finish_task_count and aliases them
     * to total_ls_count and finish_ls_count. This keeps ObBackupDeleteTask filled through the same
     * properties on both sides of the version split.
     */
    String getBackupDeleteTasksSql() {
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4510)) {
            return SELECT_BACKUP_DELETE_TASKS_V451;
        } else {
            return SELECT_BACKUP_DELETE_TASKS;
        }
    }

    /**
     * Adds tenant_id != 1 as the statement's first WHERE condition. Callers that add more
     * conditions therefore continue with AND, as listClusterDataBackupTasks does.
     */
    private String getClusterBackupJobBaseSql() {
        return getBackupJobBaseSql() + " WHERE tenant_id != 1";
    }

    private String getClusterBackupJobSql() {
        return getClusterBackupJobBaseSql() + ORDER_BY_START_TIME_DESC;
    }

    /**
     * Leaves one placeholder for the tenant id, which listTenantDataBackupTasks binds.
     */
    private String getTenantBackupJobSql() {
        return getBackupJobBaseSql() + " WHERE tenant_id = ?" + ORDER_BY_START_TIME_DESC;
    }

    /**
     * Keeps one job per tenant. SELECT_OB_BACKUP_RIGHT_JOIN_BASE groups current and historical
     * jobs by tenant, skips tenant 1, and yields max(job_id); the RIGHT JOIN on both job id and
     * tenant drops every other row. For example, if a tenant has jobs 7 and 9, only job 9 is
     * returned.
     */
    private String getLatestClusterBackupJobSql() {
        return getBackupJobBaseSql()
            + " RIGHT JOIN ("
            + SELECT_OB_BACKUP_RIGHT_JOIN_BASE
            + " ) AS t "
            + "ON job_id = t._job_id "
            + "AND tenant_id = t._tenant_id" + ORDER_BY_START_TIME_DESC;
    }

    /**
     * Runs one of two query shapes. With a description, the text gains ' AND description = ?'
     * after the tenant filter and the description is the single bound value. Without one, the same
     * cluster query runs with nothing bound.
     */
    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param) {
        if (StringUtils.isNotEmpty(param.getDescription())) {
            // Example: description "weekly" gives text ending in "WHERE tenant_id != 1 AND
            // description = ? ORDER BY start_time DESC", which is then handed to
            // ObBackupSqlBuilder with "weekly" bound.
            String sql = ObBackupSqlBuilder.buildObTaskSql(getClusterBackupJobBaseSql() + " AND description = ?" + ORDER_BY_START_TIME_DESC, param);
            return connectTemplate.query(sql, new Object[]{param.getDescription()}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        } else {
            String sql = ObBackupSqlBuilder.buildObTaskSql(getClusterBackupJobSql(), param);
            return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
        }
    }

    /**
     * Delegates unchanged, so its result differs from listClusterDataBackupTasks only through the
     * fields set on param.
     */
    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param) {
        return listClusterDataBackupTasks(param);
    }

    /**
     * Builds its own param whose only set field is a statusList of INIT and DOING, and passes it
     * with the cluster job text to ObBackupSqlBuilder. Callers supply nothing.
     */
    @Override
    public List<ObDataBackupTask> listClusterRunningDataBackupTasks() {
        ObBackupTaskQueryParam param = ObBackupTaskQueryParam.builder().statusList(Arrays.asList("INIT", "DOING")).build();
        String sql = ObBackupSqlBuilder.buildObTaskSql(getClusterBackupJobSql(), param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    /**
     * Returns FAILED jobs whose end_time falls after now minus thresholdHours. With 24, a job that
     * failed 30 hours ago is left out. This query and the next two are built on the fixed
     * SELECT_OB_CLUSTER_BACKUP_JOBS_BASE rather than the version-dependent text, so data_progress
     * is never filled and tenant 1 is excluded.
     */
    @Override
    public List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdHours) {
        return connectTemplate.query(SELECT_OB_BACKUP_FAILED_JOBS, new Object[]{thresholdHours}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    /**
     * For each tenant only the latest COMPLETED job is considered, through the correlated
     * max(end_time) subquery. That job is returned when its end_time is older than thresholdDays.
     * With 7, a tenant whose last success ended 10 days ago appears, while a tenant with any
     * success in the last 7 days does not.
     */
    @Override
    public List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays) {
        return connectTemplate.query(SELECT_OB_BACKUP_TOO_OLD_SUCCESSFUL_JOBS, new Object[]{thresholdDays}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    /**
     * Flags jobs still in INIT or DOING whose start_time is more than timeoutMinutes before now. A
     * job started 90 minutes ago is returned for 60 but not for 120.
     */
    @Override
    public List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes) {
        return connectTemplate.query(SELECT_OB_BACKUP_TIMEOUT_JOBS, new Object[]{timeoutMinutes}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }


    /**
     * Compares the SQL-derived delay, in seconds, with thresholdSeconds across each tenant's
     * newest archive round. Rows whose checkpoint_scn is empty have a NULL delay and so never
     * satisfy delay >= ?.
     */
    @Override
    public List<ObLogBackupTask> listLongDelayLogBackupTasks(int thresholdSeconds) {
        return connectTemplate.query(SELECT_OB_LOG_ARCHIVE_LONG_DELAY, new Object[]{thresholdSeconds}, new BeanPropertyRowMapper<>(ObLogBackupTask.class));
    }

    /**
     * Nothing here filters on status, so the job returned for a tenant may be running or failed,
     * as long as it has that tenant's highest job id.
     */
    @Override
    public List<ObDataBackupTask> listLatestClusterDataBackupTasks() {
        return connectTemplate.query(getLatestClusterBackupJobSql(), new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    @Override
    public Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask() {
        return Optional.empty();
    }

    /**
     * Uses the same per-tenant pick as listLatestClusterDataBackupTasks, but the grouping counts
     * only FULL jobs in COMPLETED status. An incremental or failed job started later therefore
     * does not hide the last good full backup. This text is fixed and does not vary by version.
     */
    @Override
    public List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks() {
        return connectTemplate.query(SELECT_OB_BACKUP_LATEST_SUCCESSFUL_FULL_JOBS, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    /**
     * The tenant id fills the single placeholder left by getTenantBackupJobSql, and the param is
     * handed to ObBackupSqlBuilder along with that text.
     */
    @Override
    public List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(getTenantBackupJobSql(), param);
        return connectTemplate.query(sql, new Object[]{param.getObTenantId()}, new BeanPropertyRowMapper<>(ObDataBackupTask.class));
    }

    /**
     * Validate.notNull runs first, so a null never reaches the range check. The range is inclusive
     * at both ends: 0 and 512 pass, while 513 fails with IllegalArgumentException before any SQL
     * is sent.
     */
    @Override
    public void setRestoreThreadNumber(Long restoreThreadNumber) {
        Validate.notNull(restoreThreadNumber, "restore thread number is null");
        Validate.isTrue(0 <= restoreThreadNumber && restoreThreadNumber <= 512, "invalid restore thread number");
        connectTemplate.update(SET_RESTORE_CONCURRENCY, restoreThreadNumber);
    }

    /**
     * If validateNew throws, restoreTenant is never reached and nothing is sent to the server.
     */
    @Override
    public void restore(ObRestoreOption restoreOption) {
        restoreOption.validateNew();
        restoreTenant(restoreOption);
    }

    /**
     * validateRecoverTable runs first; if it throws, recoverTableInternal is never reached.
     */
    @Override
    public void recoverTable(ObRestoreOption restoreOption) {
        restoreOption.validateRecoverTable();
        recoverTableInternal(restoreOption);
    }

    /**
     * Doubles each backtick so a name can sit inside the backtick-quoted %s slot of RESTORE_TENANT
     * and RECOVER_TABLE; for example, a`b becomes a``b. A null name passes through as null, which
     * String.format then writes as the text null.
     */
    private static String quoteIdentifier(String identifier) {
        return identifier == null ? null : identifier.replace("`", "``");
    }

    /**
     * Builds one restore statement. The tenant name and the SCN until clause are formatted into
     * the text, while destination, options and description are bound as values.
     */
    private void restoreTenant(ObRestoreOption restoreOption) {
        String destinationTenantName = quoteIdentifier(restoreOption.getDestinationTenantName());
        String dataBackupDestination = restoreOption.getDataBackupDestination();
        OffsetDateTime restoreOffsetDateTime = restoreOption.getRestoreOffsetDateTime();
        // Turns the restore instant into whole nanoseconds since the epoch: seconds times
        // 1_000_000_000 plus the nano-of-second field. For 1_700_000_000 seconds and 250 nanos the
        // value is 1_700_000_000_000_000_250, later written as SCN=1700000000000000250. The
        // product fits in a long while the second count stays below about 9.2e9.
        long restoreTimestamp = (restoreOffsetDateTime.getLong(ChronoField.INSTANT_SECONDS) * 1_000_000_000L + restoreOffsetDateTime.getLong(ChronoField.NANO_OF_SECOND));
        String backupDestination;
        // When a log archive destination is set, it is placed before the data destination in one
        // comma-joined value, e.g. "logDest,dataDest". Otherwise only the data destination is
        // bound.
        if (restoreOption.getLogArchiveDestination() != null) {
            backupDestination = String.join(",", restoreOption.getLogArchiveDestination(), dataBackupDestination);
        } else {
            backupDestination = dataBackupDestination;
        }
        // Collects key=value pairs that are joined with '&' into the single value bound to 'with
        // ?'. pool_list always comes first, and the other keys follow in a fixed order only when
        // they are set.
        List<String> params = new ArrayList<>();
        params.add("pool_list=" + restoreOption.getResourcePoolList());
        // An empty primary zone is skipped rather than sent as a bare primary_zone=.
        if (restoreOption.getPrimaryZone() != null && !restoreOption.getPrimaryZone().isEmpty()) {
            params.add("primary_zone=" + restoreOption.getPrimaryZone());
        }
        // Unlike primary zone, only null is checked here, so an empty locality is still sent as
        // locality=.
        if (restoreOption.getLocality() != null) {
            params.add("locality=" + restoreOption.getLocality());
        }
        // kms_encrypt is added whenever it is non-null, whatever its value.
        if (restoreOption.getKmsEncrypt() != null) {
            params.add("kms_encrypt=" + restoreOption.getKmsEncrypt());
        }
        // full adds nothing to the option string; any other RestoreMethod is written as method=
        // followed by the value's string form.
        if (restoreOption.getRestoreMethod() != null && !RestoreMethod.full.equals(restoreOption.getRestoreMethod())) {
            params.add("method=" + restoreOption.getRestoreMethod());
        }
        // Example: pool list p1, zone z1 and no other settings yield pool_list=p1&primary_zone=z1.
        String paramString = String.join("&", params);

        // tde加密
        if (!StringUtils.isEmpty(restoreOption.getBackupKeyPath()) && !StringUtils.isEmpty(restoreOption.getBackupPassword())) {
            // The encrypted form requires both key path and password to be non-empty. With only
            // one of them set, the plain statement is used and the single value is not sent.
            String sql = String.format(RESTORE_TENANT_WITH_TDE_ENCRYPT, destinationTenantName, String.format("SCN=%d", restoreTimestamp));
            // Binds five values in the order of RESTORE_TENANT_WITH_TDE_ENCRYPT's placeholders.
            // defaultString binds a null description as an empty string.
            connectTemplate.update(getTimeoutSeconds(), sql, backupDestination, paramString, restoreOption.getBackupKeyPath(),
                restoreOption.getBackupPassword(), StringUtils.defaultString(restoreOption.getDescription()));
        } else {
            String sql = String.format(RESTORE_TENANT, destinationTenantName, String.format("SCN=%d", restoreTimestamp));
            // Binds three values: destination, option string and description, again turning a null
            // description into an empty string.
            connectTemplate.update(getTimeoutSeconds(), sql, backupDestination, paramString, StringUtils.defaultString(restoreOption.getDescription()));
        }
    }

    /**
     * Differs from restoreTenant in its options: it sends concurrency instead of kms_encrypt and
     * method. It also assembles the optional clauses into extra, which fills the last %s of
     * RECOVER_TABLE.
     */
    private void recoverTableInternal(ObRestoreOption restoreOption) {
        String destTenant = quoteIdentifier(restoreOption.getDestinationTenantName());
        String dataBackupDest = restoreOption.getDataBackupDestination();
        OffsetDateTime restoreOffsetDateTime = restoreOption.getRestoreOffsetDateTime();
        // Same nanosecond arithmetic as restoreTenant; the value is formatted into the until
        // clause as SCN=<value>.
        long restoreTimestamp = restoreOffsetDateTime.getLong(ChronoField.INSTANT_SECONDS) * 1_000_000_000L + restoreOffsetDateTime.getLong(ChronoField.NANO_OF_SECOND);
        String backupDest;
        // Joins the destinations the same way as restoreTenant, log archive destination first.
        if (restoreOption.getLogArchiveDestination() != null) {
            backupDest = String.join(",", restoreOption.getLogArchiveDestination(), dataBackupDest);
        } else {
            backupDest = dataBackupDest;
        }

        List<String> params = new ArrayList<>();
        params.add("pool_list=" + restoreOption.getResourcePoolList());
        if (restoreOption.getPrimaryZone() != null && !restoreOption.getPrimaryZone().isEmpty()) {
            params.add("primary_zone=" + restoreOption.getPrimaryZone());
        }
        if (restoreOption.getLocality() != null) {
            params.add("locality=" + restoreOption.getLocality());
        }
        // concurrency comes last, after locality, so with all four set the bound value reads
        // pool_list=...&primary_zone=...&locality=...&concurrency=....
        if (restoreOption.getConcurrency() != null) {
            params.add("concurrency=" + restoreOption.getConcurrency());
        }
        String paramString = String.join("&", params);

        // Clause order is fixed: key info, table remap, tablegroup remap, tablespace remap,
        // description. Only the first and last carry placeholders, and that order matches the bind
        // order in the branches below.
        String extra = "";
        // Uses the same rule as restoreTenant to decide on encryption: both key path and password
        // must be non-empty.
        boolean isEncrypted = StringUtils.isNotEmpty(restoreOption.getBackupKeyPath()) && StringUtils.isNotEmpty(restoreOption.getBackupPassword());
        boolean withDesc = StringUtils.isNotEmpty(restoreOption.getDescription());
        if (isEncrypted) {
            extra += WITH_KEY_INFO;
        }
        if (StringUtils.isNotEmpty(restoreOption.getRemapTableNameList())) {
            extra += REMAP_TABLE + restoreOption.getRemapTableNameList();
        }
        if (StringUtils.isNotEmpty(restoreOption.getRemapTablegroupList())) {
            extra += REMAP_TABLEGROUP + restoreOption.getRemapTablegroupList();
        }
        if (StringUtils.isNotEmpty(restoreOption.getRemapTablespaceList())) {
            extra += REMAP_TABLESPACE + restoreOption.getRemapTablespaceList();
        }
        if (withDesc) {
            extra += DESCRIPTION;
        }
        // The table list goes into the first %s as text. trim drops the trailing space that
        // RECOVER_TABLE's ' %s' ending leaves when extra is empty. With encryption and a
        // description, the text ends in "with ?  with key from ? encrypted by ? description=?".
        String sql = String.format(RECOVER_TABLE, restoreOption.getTableList(), destTenant, String.format("SCN=%d", restoreTimestamp), extra).trim();
        // Four branches cover the combinations of encryption and description, so the argument
        // count always equals the placeholders in sql: two, three, four or five values.
        if (!isEncrypted) {
            if (!withDesc) {
                connectTemplate.update(getTimeoutSeconds(), sql, backupDest, paramString);
            } else {
                connectTemplate.update(getTimeoutSeconds(), sql, backupDest, paramString, restoreOption.getDescription());
            }
        } else {
            if (!withDesc) {
                connectTemplate.update(getTimeoutSeconds(), sql, backupDest, paramString, restoreOption.getBackupKeyPath(), restoreOption.getBackupPassword());
            } else {
                connectTemplate.update(getTimeoutSeconds(), sql, backupDest, paramString, restoreOption.getBackupKeyPath(), restoreOption.getBackupPassword(), restoreOption.getDescription());
            }
        }
    }

    @Override
    public List<ObRestorePreviewItem> restorePreview(ObRestoreOption restoreOption) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void addRestoreSource(String backupDest) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void clearRestoreSource() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * The tenant name is bound as a value rather than formatted into the text.
     */
    @Override
    public void activateStandbyTenant(String tenantName) {
        connectTemplate.update(ACTIVATE_STANDBY_TENANT, tenantName);
    }

    /**
     * Progress columns are read only when the server is past OB_VERSION_4217 and before
     * OB_VERSION_4300; on other versions the progress properties stay unset. In the progress text,
     * the history half supplies NULL for recover_scn_display and both progress columns, so the two
     * UNION halves keep the same column count.
     */
    private String getRestoreJobBaseSql() {
        // 按版本区分是否查询恢复进度字段
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4217) && connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_4300)) {
            return SELECT_OB_RESTORE_JOBS_WITH_PROGRESS_BASE;
        } else {
            return SELECT_OB_RESTORE_JOBS_BASE;
        }
    }

    /**
     * The restore base text ends with a join condition and no WHERE, so the description filter
     * opens its own WHERE here, unlike the backup job list, which continues with AND. The base
     * right-joins on the max tenant_id per job_id across progress and history, keeping one row per
     * job.
     */
    @Override
    public List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param) {
        if (StringUtils.isNotEmpty(param.getDescription())) {
            String sql = ObBackupSqlBuilder.buildObTaskSql(getRestoreJobBaseSql() + " WHERE description = ?" + ORDER_BY_START_TIME_DESC, param);
            return connectTemplate.query(sql, new Object[]{param.getDescription()}, new BeanPropertyRowMapper<>(ObRestoreTask.class));
        } else {
            String sql = ObBackupSqlBuilder.buildObTaskSql(getRestoreJobBaseSql() + ORDER_BY_START_TIME_DESC, param);
            return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObRestoreTask.class));
        }

    }

    /**
     * Recover-table jobs use fixed text with no version choice. With a description, the wrapping
     * query filters on it and binds it as the single value; both variants sort by start_timestamp,
     * newest first.
     */
    @Override
    public List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam param) {
        if (StringUtils.isNotEmpty(param.getDescription())) {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_RECOVER_TABLE_JOBS_BY_DESCRIPTION, param);
            return connectTemplate.query(sql, new Object[]{param.getDescription()}, new BeanPropertyRowMapper<>(ObRecoverTableTask.class));
        } else {
            String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_RECOVER_TABLE_JOBS, param);
            return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObRecoverTableTask.class));
        }
    }

    @Override
    public boolean checkLogBackupPieceSwitch() {
        return true;
    }

    /**
     * Reads the policy list for all tenants, so a single tenant with a default policy is enough to
     * return true.
     */
    @Override
    public boolean checkAutoDeleteExpiredBackup() {
        // 备份保留策略有内容才认为已设置好保留策略
        return CollectionUtils.isNotEmpty(listBackupDeletePolicies());
    }

    @Override
    public String getBackupRecoveryWindow() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Binds the fixed policy name default. The tenant variant below adds the tenant id as a second
     * value, narrowing the result to that tenant's rows.
     */
    public List<ObBackupDeletePolicy> listBackupDeletePolicies() {
        return connectTemplate.query(SELECT_OB_CLUSTER_BACKUP_DELETE_POLICY, new Object[]{"default"}, new BeanPropertyRowMapper<>(ObBackupDeletePolicy.class));
    }

    public List<ObBackupDeletePolicy> listTenantBackupDeletePolicies(Long obTenantId) {
        return connectTemplate.query(SELECT_OB_TENANT_BACKUP_DELETE_POLICY, new Object[]{"default", obTenantId}, new BeanPropertyRowMapper<>(ObBackupDeletePolicy.class));
    }

    /**
     * Wraps listRestoreTasks with a param whose only set field is jobId; the base text has no job
     * filter of its own. With no match the Optional is empty, and with several matches the first
     * in start_time-descending order is returned.
     */
    @Override
    public Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId) {
        ObRestoreTaskQueryParam param = ObRestoreTaskQueryParam.builder().jobId(jobId).build();
        return listRestoreTasks(param).stream().findFirst();
    }

    @Override
    public void setLogBackupPieceSwitch(long days) {
    }

    /**
     * Reads every backup set file row except those of tenant 1, unsorted. The overload below adds
     * start_time-descending order and passes the text through ObBackupSqlBuilder with the param.
     */
    @Override
    public List<ObBackupSet> listClusterBackupSets() {
        return connectTemplate.query(SELECT_OB_CLUSTER_BACKUP_SET_FILES, new BeanPropertyRowMapper<>(ObBackupSet.class));
    }

    @Override
    public List<ObBackupSet> listClusterBackupSets(ObTenantBackupSetQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_OB_CLUSTER_BACKUP_SET_FILES + ORDER_BY_START_TIME_DESC, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObBackupSet.class));
    }

    /**
     * Counts with the same tenant filter as the list query but without ORDER BY, passing the text
     * to buildObTaskCountSql. The count comes back as a single Long.
     */
    @Override
    public long countClusterBackupSets(ObTenantBackupSetQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskCountSql(SELECT_OB_BACKUP_SET_FILES_BASE + " WHERE tenant_id != 1", param);
        return connectTemplate.queryForObject(sql, Long.class);
    }

    /**
     * Returns every FROZEN piece whose file_status is AVAILABLE, outside tenant 1. Each piece row
     * also carries fixed columns, copy_id 0 and start_piece_id 1, and a max_ts converted from
     * max_scn by SCN_TO_TIMESTAMP.
     */
    @Override
    public List<ObBackupPiece> listClusterFrozenBackupPieces() {
        return connectTemplate.query(SELECT_OB_CLUSTER_FROZEN_ARCHIVELOG_PIECE_FILES, new BeanPropertyRowMapper<>(ObBackupPiece.class));
    }

    /**
     * Returns one row per tenant: the grouping takes the highest piece_id among FROZEN, AVAILABLE
     * pieces, and the RIGHT JOIN returns that piece's row.
     */
    @Override
    public List<ObBackupPiece> listClusterMaxFrozenBackupPieces() {
        return connectTemplate.query(SELECT_OB_CLUSTER_MAX_FROZEN_ARCHIVELOG_PIECE, new BeanPropertyRowMapper<>(ObBackupPiece.class));
    }

    /**
     * Binds the tenant id twice, once for the outer filter and once for the MAX(piece_id)
     * subquery. When the tenant has no such piece, the subquery gives NULL and no row matches.
     * queryForObject then throws EmptyResultDataAccessException, and the method returns
     * Optional.empty.
     */
    @Override
    public Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long tenantId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(SELECT_OB_TENANT_MAX_FROZEN_ARCHIVELOG_PIECE, new Object[]{tenantId, tenantId}, new BeanPropertyRowMapper<>(ObBackupPiece.class)));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    /**
     * Looks up one piece by tenant and piece id. A missing piece becomes Optional.empty through
     * the caught EmptyResultDataAccessException; other data access errors propagate.
     */
    @Override
    public Optional<ObBackupPiece> getBackupPiece(Long tenantId, Long pieceId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(SELECT_OB_TENANT_ARCHIVELOG_PIECE_FILE, new Object[]{tenantId, pieceId}, new BeanPropertyRowMapper<>(ObBackupPiece.class)));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    /**
     * Finds the piece whose start_scn..checkpoint_scn range contains the backup set's
     * start_replay_scn, with both bounds inclusive. Values are bound as tenant, backup set,
     * tenant: the first two select the set, and the third limits pieces to the same tenant. For
     * example, a start_replay_scn of 150 matches a piece spanning 100 to 200.
     */
    @Override
    public Optional<Long> getBackupPieceIdOfBackupSetDependOn(Long tenantId, Long backupSetId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(SELECT_OB_TENANT_BACKUP_PIECE_OF_BACKUP_SET, new Object[]{tenantId, backupSetId, tenantId}, Long.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    /**
     * The only read here that passes getQueryTimeoutSeconds. It keeps the tenant's FROZEN,
     * AVAILABLE pieces whose checkpoint, converted with SCN_TO_TIMESTAMP, is at or after
     * createTime.
     */
    @Override
    public List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long tenantId, Date createTime) {
        return connectTemplate.query(getQueryTimeoutSeconds(), SELECT_TENANT_FROZEN_LOG_PIECE_AFTER_TIME, new Object[]{tenantId, createTime}, new BeanPropertyRowMapper<>(ObBackupPiece.class));
    }

    /**
     * Delegates to a new MysqlPhysicalTenantWithSysBackupOperator that shares this
     * connectTemplate. setTenantName is called before getLogBackupPeriod, and the tenant name is
     * also passed as the argument. A new instance is made on each call, so nothing carries over
     * between calls.
     */
    @Override
    public LogArchiveCheckpointIntervalOption getLogBackupPeriod(String tenantName) {
        MysqlPhysicalTenantWithSysBackupOperator operator = new MysqlPhysicalTenantWithSysBackupOperator(connectTemplate);
        operator.setTenantName(tenantName);
        return operator.getLogBackupPeriod(tenantName);
    }

    /**
     * Uses the same delegation as getLogBackupPeriod for the write path, setting the tenant name
     * before the setter runs.
     */
    @Override
    public void setLogBackupPeriod(String tenantName, LogArchiveCheckpointIntervalOption logBackupIntervalOption) {
        MysqlPhysicalTenantWithSysBackupOperator operator = new MysqlPhysicalTenantWithSysBackupOperator(connectTemplate);
        operator.setTenantName(tenantName);
        operator.setLogBackupPeriod(tenantName, logBackupIntervalOption);
    }

    /**
     * Takes the version-dependent text from getBackupDeleteTasksSql, which unions current and
     * historical delete tasks, and orders it newest first before it reaches ObBackupSqlBuilder.
     */
    @Override
    public List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskSql(getBackupDeleteTasksSql() + ORDER_BY_START_TIME_DESC, param);
        return connectTemplate.query(sql, new BeanPropertyRowMapper<>(ObBackupDeleteTask.class));
    }

    /**
     * Counts on the same version-dependent text without the ORDER BY, so the list and count
     * queries start from identical base text for a given param.
     */
    @Override
    public long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        String sql = ObBackupSqlBuilder.buildObTaskCountSql(getBackupDeleteTasksSql(), param);
        return connectTemplate.queryForObject(sql, Long.class);
    }

    @Override
    public List<ObBackupParameter> getObBackupParameter(List<String> parameters) {
        return Collections.emptyList();
    }
}
