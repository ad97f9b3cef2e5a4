/*
 * Runs secondary backup, a copy of existing backup sets and archive log pieces, on a cluster by
 * sending ALTER SYSTEM statements and reading CDB_OB_BACKUP_* views through the JDBC template the
 * base operator holds. System parameters for the destination and its options are read and written
 * through a MysqlPhysicalBackupOperator built on that same template. The listing methods pass
 * fixed SELECT texts and the caller's query parameter to ObBackupSqlBuilder, then map each row
 * onto a task bean by column name. Clearing the destination first cancels data copying and stops
 * both log modes, and only then writes the empty destination.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.enums.LogSecondaryBackupMode;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.option.LogSecondaryBackupCheckPeriodOption;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.utils.ObBackupSqlBuilder;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class MysqlPhysicalSecondaryBackupOperator extends AbstractBackupOperator implements PhysicalSecondaryBackupOperator {

    private static final String TABLE_RUNNING_DATA_JOB = "CDB_OB_BACKUP_BACKUPSET_JOB";
    private static final String TABLE_RUNNING_DATA_TASK = "CDB_OB_BACKUP_BACKUPSET_TASK";
    private static final String TABLE_HISTORY_DATA_JOB = "CDB_OB_BACKUP_BACKUPSET_JOB_HISTORY";
    private static final String TABLE_HISTORY_DATA_TASK = "CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY";
    private static final String START_DATA_SECONDARY_BACKUP = "alter system backup backupset all";
    private static final String CANCEL_DATA_SECONDARY_BACKUP = "alter system cancel backup backupset";
    private static final String START_LOG_SECONDARY_BACKUP_WITHOUT_SWITCH_PIECE =
            "alter system start backup archivelog";
    private static final String STOP_LOG_SECONDARY_BACKUP_WITHOUT_SWITCH_PIECE =
            "alter system stop backup archivelog";
    private static final String START_LOG_SECONDARY_BACKUP_WITH_SWITCH_PIECE =
            "alter system backup backuppiece all";
    private static final String STOP_LOG_SECONDARY_BACKUP_WITH_SWITCH_PIECE =
            "alter system cancel backup backuppiece";
    /**
     * Takes two %s slots: the job table (alias a) and then the task table (alias b). The rows are
     * joined on job id, tenant, incarnation and backup set id, where the task table's bs_key is
     * the backup set id. The trailing space lets the text appended later start a new token.
     */
    private static final String LIST_DATA_SECONDARY_BACKUP_TASK_TEMPLATE =
            "select a.job_id, a.tenant_id, a.backup_set_id, a.type, a.tenant_name, a.status, "
                    + "a.backup_dest,b.backup_type, b.start_time as start_time, "
                    + "b.completion_time from %s a inner join %s b "
                    + "on a.job_id = b.job_id and a.tenant_id = b.tenant_id and a.backup_set_id = b.bs_key and "
                    + "a.incarnation = b.incarnation ";
    /**
     * Same join as the history template but without completion_time, since this is only formatted
     * with the running tables.
     */
    private static final String LIST_DATA_SECONDARY_BACKUP_RUNNING_TASK_TEMPLATE =
            "select a.job_id, a.tenant_id, a.backup_set_id, a.type, a.tenant_name, a.status, "
                    + "a.backup_dest,b.backup_type, b.start_time as start_time from %s a inner join %s b "
                    + "on a.job_id = b.job_id and a.tenant_id = b.tenant_id and a.backup_set_id = b.bs_key and "
                    + "a.incarnation = b.incarnation ";
    private static final String ORDER_BY_START_TIME_DESC = " order by start_time desc";
    private static final String LIST_DATA_SECONDARY_BACKUP_RUNNING_TASK = String.format(
            LIST_DATA_SECONDARY_BACKUP_RUNNING_TASK_TEMPLATE, TABLE_RUNNING_DATA_JOB, TABLE_RUNNING_DATA_TASK);
    private static final String LIST_DATA_SECONDARY_BACKUP_HISTORY_TASK = String.format(
            LIST_DATA_SECONDARY_BACKUP_TASK_TEMPLATE, TABLE_HISTORY_DATA_JOB, TABLE_HISTORY_DATA_TASK);
    private static final String SELECT_DATA_SECONDARY_BACKUP_RUNNING_TASK_LIST =
            LIST_DATA_SECONDARY_BACKUP_RUNNING_TASK + ORDER_BY_START_TIME_DESC;
    /**
     * Bound to incarnation 1 and tenant 1, so only that tenant's log copy rounds are listed.
     */
    private static final String LIST_LATEST_LOG_SECONDARY_BACKUP_TASK =
            "select incarnation, log_archive_round, tenant_id, status, start_piece_id, backup_piece_id, "
                    + "min_first_time, max_next_time from CDB_OB_BACKUP_BACKUP_ARCHIVELOG " +
                    "where incarnation = 1 and tenant_id = 1";
    private static final String SELECT_DATA_SECONDARY_BACKUP_HISTORY_TASKS =
            "select job_id, tenant_id, bs_key as backup_set_id, backup_type, start_time, "
                    + "completion_time, status from CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY where "
                    + "tenant_id = 1 and status = 'COMPLETED'";
    /**
     * max() over no matching rows yields one row holding NULL, so an empty result reaches the
     * caller as an empty Optional through ofNullable.
     */
    private static final String GET_MAX_SECONDARY_BACKUP_PIECE_ID = " select max(backup_piece_id) from "
            + "CDB_OB_BACKUP_PIECE_FILES where tenant_id = 1 and copy_id = 1 and status = 'FROZEN' and "
            + "file_status = 'AVAILABLE'";

    /**
     * The single placeholder is bound to the merged option string in
     * updateSecondaryBackupDestOption.
     */
    private static final String SET_BACKUP_BACKUP_OPTION_TEMPLATE = "ALTER SYSTEM SET backup_backup_dest_option = ?";

    public MysqlPhysicalSecondaryBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public void setSecondaryBackupDestination(final String destination) {
        // Validate.notEmpty throws for both null and "", so an empty destination can only be
        // written through clearSecondaryBackupDestination.
        Validate.notEmpty(destination, "destination is empty");
        final MysqlPhysicalBackupOperator operator = new MysqlPhysicalBackupOperator(connectTemplate);
        operator.setSystemParameter("backup_backup_dest", destination);
    }

    @Override
    public void clearSecondaryBackupDestination() {
        // what still runs is cancelled before the destination is cleared
        connectTemplate.update(CANCEL_DATA_SECONDARY_BACKUP);
        // Both log modes are stopped because this class does not record which one was started.
        stopLogSecondaryBackup(LogSecondaryBackupMode.REAL_TIME);
        stopLogSecondaryBackup(LogSecondaryBackupMode.SWITCH_PIECE);
        final MysqlPhysicalBackupOperator operator = new MysqlPhysicalBackupOperator(connectTemplate);
        operator.setSystemParameter("backup_backup_dest", "");
    }

    @Override
    public void startDataSecondaryBackup() {
        // This is the only statement here sent with the operator's timeout; every other update
        // uses the template's default.
        this.connectTemplate.update(this.getTimeoutSeconds(),START_DATA_SECONDARY_BACKUP);
    }

    @Override
    public void startDataSecondaryBackup(long backupSetId) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setLogSecondaryBackupCheckPeriod(final LogSecondaryBackupCheckPeriodOption option) {
        // The unit is checked for null before it is asked to validate the value, so a missing unit
        // fails with a clear message rather than a NullPointerException.
        Validate.notNull(option, "option cannot be null");
        Validate.notNull(option.getUnit(), "option.unit cannot be null");
        option.getUnit().validate(option.getValue());
        // Only the checkpoint interval is set here; the other fields are kept from the server's
        // current option when updateSecondaryBackupDestOption merges them.
        final ObBackupBackupDestOption backupBackupDestOption = ObBackupBackupDestOption.builder()
                .logArchiveCheckpointInterval(option).build();
        updateSecondaryBackupDestOption(backupBackupDestOption);
    }

    @Override
    public void startLogSecondaryBackup(final LogSecondaryBackupMode mode) {
        // Any mode other than REAL_TIME, null included, takes the switch-piece statement.
        if (mode == LogSecondaryBackupMode.REAL_TIME) {
            connectTemplate.update(START_LOG_SECONDARY_BACKUP_WITHOUT_SWITCH_PIECE);
        } else {
            connectTemplate.update(START_LOG_SECONDARY_BACKUP_WITH_SWITCH_PIECE);
        }
    }

    @Override
    public void stopLogSecondaryBackup(final LogSecondaryBackupMode mode) {
        // Mirrors startLogSecondaryBackup, so the same mode value stops what it started; null
        // again falls to the switch-piece branch.
        if (mode == LogSecondaryBackupMode.REAL_TIME) {
            connectTemplate.update(STOP_LOG_SECONDARY_BACKUP_WITHOUT_SWITCH_PIECE);
        } else {
            connectTemplate.update(STOP_LOG_SECONDARY_BACKUP_WITH_SWITCH_PIECE);
        }
    }

    @Override
    public List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(ObBackupTaskQueryParam param) {
        // Running rows are queried first and history rows second. The concatenation keeps that
        // order, so a running task comes before every finished one, whatever their start times.
        final String runningTasksSql = ObBackupSqlBuilder.buildObTaskSql(SELECT_DATA_SECONDARY_BACKUP_RUNNING_TASK_LIST, param);
        final List<ObDataSecondaryBackupTask> runningTasks = connectTemplate.query(runningTasksSql, new BeanPropertyRowMapper(ObDataSecondaryBackupTask.class));

        final String historyTaskSql = ObBackupSqlBuilder.buildObTaskSql(LIST_DATA_SECONDARY_BACKUP_HISTORY_TASK, param);
        final List<ObDataSecondaryBackupTask> historyTasks = connectTemplate.query(historyTaskSql, new BeanPropertyRowMapper(ObDataSecondaryBackupTask.class));

        return Stream.concat(runningTasks.stream(), historyTasks.stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupHistoryTasks(
            ObBackupTaskQueryParam queryParam) {
        // Reads only COMPLETED rows of tenant 1 from the task history, with no job-table join.
        // bs_key is aliased to backup_set_id so BeanPropertyRowMapper can fill the backupSetId
        // property.
        final String sql = ObBackupSqlBuilder.buildObTaskSql(SELECT_DATA_SECONDARY_BACKUP_HISTORY_TASKS, queryParam);
        return connectTemplate.query(sql, new BeanPropertyRowMapper(ObDataSecondaryBackupTask.class));
    }

    @Override
    public List<ObLogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(ObLogBackupTaskQueryParam queryParam) {
        // The builder receives the query with its WHERE clause already in place, so any filter it
        // adds acts on tenant 1, incarnation 1 rows.
        final String sql = ObBackupSqlBuilder.buildObTaskSql(LIST_LATEST_LOG_SECONDARY_BACKUP_TASK, queryParam);
        return connectTemplate.query(sql, new BeanPropertyRowMapper(ObLogSecondaryBackupTask.class));
    }

    @Override
    public Optional<Long> getMaxSecondaryBackupPieceId() {
        try{
            // queryForObject throws EmptyResultDataAccessException when no row comes back, and
            // that case is caught below. A NULL maximum is handled by ofNullable instead.
            return Optional.ofNullable(connectTemplate.queryForObject(GET_MAX_SECONDARY_BACKUP_PIECE_ID, Long.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public void updateSecondaryBackupDestOption(ObBackupBackupDestOption option) {
        final MysqlPhysicalBackupOperator operator = new MysqlPhysicalBackupOperator(connectTemplate);
        // The current option string is fetched first, so fields the caller did not set keep their
        // server values. For example, a request holding only a checkpoint interval leaves every
        // other field as it was.
        final String currentOption = operator.getSystemParameter("backup_backup_dest_option");
        // merge the requested changes into the option currently set on the server
        final ObBackupBackupDestOption backupBackupDestOption = ObBackupBackupDestOption.from(currentOption).updateBy(option);
        // The merged option is serialized by build() and bound to the placeholder, so the whole
        // option string is replaced in one statement.
        this.connectTemplate.update(SET_BACKUP_BACKUP_OPTION_TEMPLATE, backupBackupDestOption.build());
    }
}
