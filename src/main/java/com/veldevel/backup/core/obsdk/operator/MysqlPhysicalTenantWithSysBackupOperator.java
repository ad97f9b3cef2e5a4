/*
 * Administers backup, archiving, restore settings and zone attributes for one tenant by sending
 * ALTER SYSTEM statements and CDB_OB_* view queries through the connectTemplate inherited from
 * AbstractTenantBackupOperator. Tenant-scoped ALTER statements name the tenant through
 * getTenantName(), while most read queries filter by a numeric tenant id supplied by the caller.
 * Single-value lookups turn a missing row into Optional.empty(), and list queries keep only their
 * first row. Some statements also pass getTimeoutSeconds(). Data-task lookup wraps the base job
 * SQL of MysqlPhysicalAdvancedBackupOperator in a subquery, and zone changes are checked by
 * valid() before any ALTER is sent.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.enums.NodeType;
import com.veldevel.backup.core.obsdk.AbstractTenantBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObBackupDeletePolicy;
import com.veldevel.backup.core.obsdk.model.ObBackupStorageInfo;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.utils.ObBackupSqlBuilder;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.transaction.annotation.Transactional;

/**
 * The only fields are static SQL constants, so each call works through the inherited template,
 * tenant name and timeout getters and keeps no state between calls.
 */
public class MysqlPhysicalTenantWithSysBackupOperator
        extends AbstractTenantBackupOperator
        implements PhysicalTenantWithSysBackupOperator {
    /**
     * Each template uses positional ? placeholders filled in call order; for this one the order is
     * policy name, recovery window text, tenant name.
     */
    private static final String ADD_TENANT_BACKUP_DELETE_POLICY
            = "alter system add delete backup policy = ? recovery_window = ? tenant = ?";
    private static final String DROP_TENANT_BACKUP_DELETE_POLICY
            = "alter system drop delete backup policy = ? tenant = ?";
    private static final String ARCHIVELOG
            = "alter system archivelog tenant = ?";
    private static final String NOARCHIVELOG
            = "alter system noarchivelog tenant = ?";
    private static final String FULL_BACKUP
            = "alter system backup tenant = ?";
    private static final String FULL_BACKUP_PLUS_ARCHIVELOG
            = "alter system backup tenant = ? plus archivelog";
    /**
     * Bound in order: tenant name, key path, password, matching the arguments in
     * startTdeKeyBackup.
     */
    private static final String TDE_KEY_BACKUP
            = "alter system backup key tenant = ? to ? encrypted by ?";
    private static final String INCREMENTAL_BACKUP
            = "alter system backup incremental tenant = ?";
    private static final String RUN_UPGRADE_JOB
            = "alter system run upgrade job \"UPGRADE_ALL\" tenant = ?";
    /**
     * Shared by getLogArchiveDest and getLogArchiveState, which differ only in the name bound to
     * the second placeholder, "path" or "state".
     */
    private static final String SELECT_OB_TENANT_LOG_ARCHIVE_DEST
            = "SELECT value FROM CDB_OB_ARCHIVE_DEST WHERE tenant_id = ? AND name = ?";
    private static final String SELECT_OB_ARCHIVE_DEST
            = "SELECT name, value FROM CDB_OB_ARCHIVE_DEST WHERE tenant_id = ?";
    private static final String SELECT_OB_TENANT_DATA_BACKUP_DEST
            = "SELECT value FROM CDB_OB_BACKUP_PARAMETER WHERE tenant_id = ? AND name = 'data_backup_dest'";
    private static final String SELECT_OB_TENANT_TDE_KEY_BACKUP_DEST
            = "SELECT PATH FROM CDB_OB_BACKUP_STORAGE_INFO WHERE tenant_id = ? AND dest_type = 'backup_key'";
    private static final String SELECT_OB_TENANT_BACKUP_DELETE_POLICY
            = "SELECT policy_name, recovery_window FROM CDB_OB_BACKUP_DELETE_POLICY WHERE tenant_id = ? AND policy_name = ?";
    /**
     * The tenant id is bound twice, once for the outer filter and once for the MAX(round_id)
     * subquery, so only rows of the tenant's latest archive round come back. delay is seconds
     * between now and the checkpoint, truncated to four decimals: with time_to_usec(now()) =
     * 1,000,010,000,000 and checkpoint_scn = 1,000,000,000,000,000, checkpoint_scn / 1000 is
     * 1,000,000,000,000, the difference is 10,000,000 and delay is 10.0000.
     */
    private static final String SELECT_OB_TENANT_ARCHIVELOG
            = "SELECT incarnation, round_id AS log_archive_round, tenant_id, path AS backup_dest, start_scn_display AS min_first_time, checkpoint_scn_display AS max_next_time, status, truncate((time_to_usec(now()) - checkpoint_scn / 1000) / 1000000, 4) AS delay, now(6) AS check_time FROM CDB_OB_ARCHIVELOG_SUMMARY WHERE tenant_id = ? AND round_id = (SELECT MAX(round_id) FROM CDB_OB_ARCHIVELOG_SUMMARY WHERE tenant_id = ?)";
    private static final String SET_RESTORE_CONCURRENCY_FOR_SINGLE_TENANT
            = "alter system set log_restore_concurrency = ? tenant = ?";
    private static final String ACTIVATE_STANDBY_TENANT
            = "alter system activate standby tenant ?";
    /**
     * Appended after the WHERE clause in getTenantDataBackupTask so the job with the latest
     * start_time is the first row; the leading space keeps it apart from the preceding text.
     */
    private static final String ORDER_BY_START_TIME_DESC
            = " ORDER BY start_time DESC";
    private static final String MODIFY_IDC_FOR_ZONE
            = "ALTER SYSTEM MODIFY ZONE ? SET IDC=?";
    private static final String MODIFY_REGION_FOR_ZONE
            = "ALTER SYSTEM MODIFY ZONE ? SET REGION=?";
    /**
     * Has no WHERE clause of its own; listBackupStorageInfo hands it to ObBackupSqlBuilder, which
     * returns the final SQL with its bound arguments.
     */
    private static final String SELECT_OB_BACKUP_STORAGE_INFO
            = "SELECT * FROM CDB_OB_BACKUP_STORAGE_INFO";

    public MysqlPhysicalTenantWithSysBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public Optional<String> getLogArchiveDest(Long tenantId) {
        // queryForObject throws EmptyResultDataAccessException when no row matches, and that case
        // is mapped to an empty Optional; ofNullable also yields empty when the matched value is
        // NULL. The other single-value getters below follow the same pattern.
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(
                    SELECT_OB_TENANT_LOG_ARCHIVE_DEST,
                    new Object[]{tenantId, "path"},
                    String.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getLogArchiveState(Long tenantId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(
                    SELECT_OB_TENANT_LOG_ARCHIVE_DEST,
                    new Object[]{tenantId, "state"},
                    String.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getDataBackupDest(Long tenantId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(
                    SELECT_OB_TENANT_DATA_BACKUP_DEST,
                    new Object[]{tenantId},
                    String.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getTdeBackupDest(Long tenantId) {
        try {
            return Optional.ofNullable(connectTemplate.queryForObject(
                    SELECT_OB_TENANT_TDE_KEY_BACKUP_DEST,
                    new Object[]{tenantId},
                    String.class));
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public void setDataBackupDest(String destination) {
        // The destination is stored exactly as given, unlike setLogArchiveDest, which wraps it.
        super.setSystemParameter(getTimeoutSeconds(),
                getTenantName(), "data_backup_dest", destination);
    }

    @Override
    public void setLogArchiveDest(String destination) {
        // The value gets a LOCATION= prefix, so a destination of /data/arch is written as
        // LOCATION=/data/arch.
        super.setSystemParameter(getTimeoutSeconds(), getTenantName(),
                "log_archive_dest", String.format("LOCATION=%s", destination));
    }

    @Override
    public void setBackupDeletePolicy(ObBackupDeletePolicyOption option) {
        // Both checks run before any SQL, even when the policy is only being dropped; a null
        // window throws NullPointerException and a negative one such as -1 throws
        // IllegalArgumentException.
        Validate.notNull(option.getRecoveryWindow(), "days is null");
        Validate.isTrue(option.getRecoveryWindow() >= 0, "days should be non-negative");
        if (option.isAutoDeleteExpiredBackup()) {
            // The existing policy is found by numeric tenant id and policy name, while the drop
            // and add statements name the tenant by name.
            List<ObBackupDeletePolicy> backupDeletePolicies = connectTemplate.query(
                    SELECT_OB_TENANT_BACKUP_DELETE_POLICY,
                    new Object[]{option.getTenantId(), option.getPolicyName()},
                    new BeanPropertyRowMapper<>(ObBackupDeletePolicy.class));
            // Dropping a policy of the same name before adding makes the call a replace, so
            // calling it again with a new recovery window updates the policy.
            if (CollectionUtils.isNotEmpty(backupDeletePolicies)) {
                connectTemplate.update(DROP_TENANT_BACKUP_DELETE_POLICY,
                        option.getPolicyName(),
                        getTenantName());
            }
            connectTemplate.update(ADD_TENANT_BACKUP_DELETE_POLICY,
                    option.getPolicyName(),
                    option.getRecoveryWindowWithUnit(),
                    getTenantName());
        } else {
            // With auto-delete off, the drop is sent without first checking whether the policy
            // exists.
            connectTemplate.update(DROP_TENANT_BACKUP_DELETE_POLICY,
                    option.getPolicyName(),
                    getTenantName());
        }
    }

    @Override
    public void startLogBackup() {
        // ARCHIVELOG and NOARCHIVELOG start and stop archiving for the tenant, while
        // resumeLogBackup and suspendLogBackup only switch log_archive_dest_state.
        connectTemplate.update(ARCHIVELOG,
                getTenantName());
    }

    @Override
    public void stopLogBackup() {
        connectTemplate.update(NOARCHIVELOG, getTenantName());
    }

    @Override
    public void resumeLogBackup() {
        // Sets log_archive_dest_state to ENABLE; suspendLogBackup writes DEFER to the same
        // parameter.
        super.setSystemParameter(getTimeoutSeconds(),
                getTenantName(),
                "log_archive_dest_state",
                "ENABLE");
    }

    @Override
    public void suspendLogBackup() {
        super.setSystemParameter(getTimeoutSeconds(),
                getTenantName(),
                "log_archive_dest_state",
                "DEFER");
    }

    @Override
    public void startFullBackup(ObBackupOption option) {
        String sql;
        // The plus-archivelog form is used only when the connected server reports a version after
        // OB_VERSION_4210 and the option asks for it; otherwise the flag has no effect and a plain
        // full backup is issued.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4210) && option.isPlusArchivelog()) {
            sql = FULL_BACKUP_PLUS_ARCHIVELOG;
        } else {
            sql = FULL_BACKUP;
        }
        // A non-blank description is added as a bound clause, so plus archivelog with a
        // description sends "alter system backup tenant = ? plus archivelog description = ?" with
        // the tenant name and then the description; a null or whitespace-only description sends
        // the bare statement.
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(),
                    sql + " description = ?",
                    getTenantName(),
                    option.getDescription());
        } else {
            connectTemplate.update(getTimeoutSeconds(),
                    sql,
                    getTenantName());
        }
    }

    @Override
    public void startIncBackup(ObBackupOption option) {
        // Same description handling as startFullBackup, with no version-dependent variant.
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(),
                    INCREMENTAL_BACKUP + " description = ?",
                    getTenantName(),
                    option.getDescription());
        } else {
            connectTemplate.update(getTimeoutSeconds(),
                    INCREMENTAL_BACKUP,
                    getTenantName());
        }
    }

    @Override
    public void upgradeJob() {
        connectTemplate.update(RUN_UPGRADE_JOB, getTenantName());
    }

    @Override
    public void startTdeKeyBackup(TDEBackupOption tdeBackupOption) {
        // The password is sent as a bound parameter of the encrypted-by clause, not spliced into
        // the SQL text.
        connectTemplate.update(TDE_KEY_BACKUP,
                getTenantName(),
                tdeBackupOption.getBackupKeyPath(),
                tdeBackupOption.getPassword());
    }

    @Override
    public Optional<ObLogBackupTask> getTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        List<ObLogBackupTask> logBackupTasks = connectTemplate.query(
                SELECT_OB_TENANT_ARCHIVELOG,
                new Object[]{param.getObTenantId(), param.getObTenantId()},
                new BeanPropertyRowMapper<>(ObLogBackupTask.class));
        // The query covers only the latest round, so findFirst gives that row, or empty when the
        // tenant has no archive summary rows.
        return logBackupTasks.stream().findFirst();
    }

    @Override
    public Optional<ObDataBackupTask> getTenantDataBackupTask(ObTenantBackupTaskQueryParam param) {
        // A new advanced operator is created on the same template on each call, used only for its
        // base job SQL, which becomes a derived table filtered here.
        MysqlPhysicalAdvancedBackupOperator operator = new MysqlPhysicalAdvancedBackupOperator(connectTemplate);
        // With a description, the newest job with exactly that description is returned; a blank
        // description falls back to the tenant's newest job. Either branch yields empty when
        // nothing matches.
        if (StringUtils.isNotBlank(param.getDescription())) {
            String sql = new StringBuilder()
                    .append("SELECT * FROM (")
                    .append(operator.getBackupJobBaseSql())
                    .append(") WHERE tenant_id = ? AND description = ?")
                    .append(ORDER_BY_START_TIME_DESC)
                    .toString();
            return connectTemplate.query(
                            sql,
                            new Object[]{param.getObTenantId(), param.getDescription()},
                            new BeanPropertyRowMapper<>(ObDataBackupTask.class))
                    .stream().findFirst();
        } else {
            String sql = new StringBuilder()
                    .append("SELECT * FROM (")
                    .append(operator.getBackupJobBaseSql())
                    .append(") WHERE tenant_id = ?")
                    .append(ORDER_BY_START_TIME_DESC)
                    .toString();
            return connectTemplate.query(
                            sql,
                            new Object[]{param.getObTenantId()},
                            new BeanPropertyRowMapper<>(ObDataBackupTask.class))
                    .stream().findFirst();
        }
    }

    @Override
    public void setRestoreThreadNumber(Long restoreThreadNumber) {
        Validate.notNull(restoreThreadNumber, "restore thread number is null");
        // The inclusive range 0 to 100 is checked before the update, so 101 or -1 throws
        // IllegalArgumentException and no statement is sent.
        Validate.isTrue(0 <= restoreThreadNumber && restoreThreadNumber <= 100, "invalid restore thread number");
        connectTemplate.update(SET_RESTORE_CONCURRENCY_FOR_SINGLE_TENANT,
                restoreThreadNumber,
                getTenantName());
    }

    @Override
    public void activateStandbyTenant() {
        connectTemplate.update(ACTIVATE_STANDBY_TENANT,
                getTenantName());
    }

    @Override
    public LogArchiveCheckpointIntervalOption getLogBackupPeriod() {
        // Both period methods pass this operator's own tenant name to the parent overloads that
        // take a tenant name.
        return super.getLogBackupPeriod(getTenantName());
    }

    @Override
    public void setLogBackupPeriod(LogArchiveCheckpointIntervalOption period) {
        super.setLogBackupPeriod(getTenantName(), period);
    }

    @Override
    public void modifyZoneInfo(ZoneInfoModifyOption option) {
        // 校验参数
        option.valid();

        NodeType dimension = option.getDimension();
        String zone = option.getZone();
        String value = option.getValue();
        // Only IDC and REGION are handled; any other NodeType throws IllegalArgumentException even
        // after valid() has accepted the option.
        switch (dimension) {
            case IDC:
                // 根据IDC变更
                connectTemplate.update(getTimeoutSeconds(),
                        MODIFY_IDC_FOR_ZONE, zone, value);
                break;
            case REGION:
                // 根据Region变更
                connectTemplate.update(getTimeoutSeconds(),
                        MODIFY_REGION_FOR_ZONE, zone, value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported dimension:" + dimension);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchModifyZoneInfo(List<ZoneInfoModifyOption> options) {
        // 空参数校验
        if (CollectionUtils.isEmpty(options)) {
            // A null or empty list is rejected instead of being treated as nothing to do.
            throw new IllegalArgumentException("options is empty");
        }
        // 依次校验
        options.forEach(ZoneInfoModifyOption::valid);
        // Every option is validated before the first modifyZoneInfo call, so a rejected entry
        // anywhere in the list stops the batch before any zone is altered; modifyZoneInfo then
        // calls valid() again for each option.
        options.forEach(this::modifyZoneInfo);
    }

    @Override
    public List<ObBackupStorageInfo> listBackupStorageInfo(ObBackupStorageInfoQueryParam param) {
        // The builder returns the SQL as the pair's key and the positional arguments as its value;
        // the list becomes an array in the same order for binding.
        Pair<String, List<Object>> queryParam = ObBackupSqlBuilder.buildObBackupStorageInfo(SELECT_OB_BACKUP_STORAGE_INFO, param);
        return connectTemplate.query(
                queryParam.getKey(), queryParam.getValue().toArray(),
                new BeanPropertyRowMapper<>(ObBackupStorageInfo.class));
    }
}
