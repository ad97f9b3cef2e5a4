/*
 * Controls tenant backups by sending fixed OceanBase SQL statements through the shared template.
 * It reads destinations, archive state, delete policies and the time zone, and its writes set
 * destinations and parameters or start backups. Every public operation except getSystemTimeZone
 * and disableDbmsSchedule first calls versionShouldAfterV4, so on a server older than 4.0 they
 * throw UnsupportedOperationException before any SQL runs. Statements that change destinations,
 * start data backups, modify storage attributes or disable a job pass getTimeoutSeconds to the
 * template. The others use the template's own timeout.
 */
package com.veldevel.backup.core.obsdk.accessor.backup;

import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObBackupDeletePolicy;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;
import com.veldevel.backup.core.utils.TimeZoneUtils;

import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

@Slf4j
public abstract class AbstractBackupAccessor extends AbstractBackupOperator implements BackupAccessor {

    private static final String SHOW_VARIABLE = "SHOW VARIABLES LIKE ?";
    private static final String SET_BACKUP_PARAMETER = "ALTER SYSTEM SET %s = ?";
    private static final String SET_DATA_BACKUP_DEST = "ALTER SYSTEM SET data_backup_dest = ?";
    private static final String SET_LOG_ARCHIVE_DEST = "ALTER SYSTEM SET log_archive_dest = ?";
    private static final String SELECT_OB_DATA_BACKUP_DEST = "SELECT value FROM DBA_OB_BACKUP_PARAMETER WHERE name = 'data_backup_dest'";
    /**
     * Shared by getLogArchiveDest and getLogArchiveState, which bind name to "path" and "state" to
     * read different rows of the same view.
     */
    private static final String SELECT_OB_LOG_ARCHIVE_DEST = "SELECT value FROM DBA_OB_ARCHIVE_DEST WHERE name = ?";
    private static final String ADD_BACKUP_DELETE_POLICY = "ALTER SYSTEM ADD delete backup policy = ? recovery_window = ?";
    private static final String DROP_BACKUP_DELETE_POLICY = "ALTER SYSTEM DROP delete backup policy = ?";
    private static final String SELECT_OB_BACKUP_DELETE_POLICY = "SELECT policy_name, recovery_window FROM DBA_OB_BACKUP_DELETE_POLICY WHERE policy_name = ?";
    private static final String ALTER_SYSTEM_BACKUP_DATABASE = "ALTER SYSTEM BACKUP DATABASE";
    private static final String ALTER_SYSTEM_BACKUP_DATABASE_PLUS_ARCHIVELOG = "ALTER SYSTEM BACKUP DATABASE PLUS ARCHIVELOG";
    private static final String ALTER_SYSTEM_BACKUP_INCREMENTAL_DATABASE = "ALTER SYSTEM BACKUP INCREMENTAL DATABASE";
    private static final String ALTER_SYSTEM_ARCHIVELOG = "ALTER SYSTEM ARCHIVELOG";
    private static final String ALTER_SYSTEM_NOARCHIVELOG = "ALTER SYSTEM NOARCHIVELOG";
    private static final String MODIFY_EXTERNAL_STORAGE_DEST = "ALTER SYSTEM MODIFY EXTERNAL_STORAGE_DEST PATH=? SET ATTRIBUTE = ?";
    private static final String DISABLE_SCHEDULE = "CALL DBMS_SCHEDULER.DISABLE(?)";

    public AbstractBackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    /**
     * Guard for 4.x-only statements; the failure is both logged and thrown, and both include the
     * current version.
     */
    private void versionShouldAfterV4() {
        if (connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_4000)) {
            log.error("Operation is not supported, version should be after 4.0.0.0, current version:{}", connectTemplate.getObVersion());
            throw new UnsupportedOperationException("Operation is not supported, version should be after 4.0.0.0, current version:" + connectTemplate.getObVersion());
        }
    }

    @Override
    public ZoneId getSystemTimeZone() {
        // Starts from the default zone so that a failed or empty query still yields a usable
        // ZoneId.
        String timeZoneValue = TimeZoneUtils.DEFAULT_TENANT_TIME_ZONE;
        try {
            SqlRowSet sqlRowSet = connectTemplate.queryForRowSet(SHOW_VARIABLE, "system_time_zone");
            // If several rows match, the loop keeps the value of the last one.
            while (sqlRowSet.next()) {
                // get value from current column
                timeZoneValue = sqlRowSet.getString("Value");
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged and swallowed; the default value
            // set above is then converted.
            log.error("get system time zone from tenant failed! ", e);
        }
        return TimeZoneUtils.convertTimeZone(timeZoneValue);
    }

    @Override
    public void setBackupParameter(String name, Object value) {
        versionShouldAfterV4();
        // The name goes into the SQL text via String.format because placeholders bind only values.
        String sql = String.format(SET_BACKUP_PARAMETER, name);
        connectTemplate.update(sql, value);
    }

    @Override
    public Optional<String> getDataBackupDest() {
        versionShouldAfterV4();
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and that
            // case becomes an empty Optional below; other errors, such as more than one row,
            // propagate.
            String dataBackupDest = connectTemplate.queryForObject(SELECT_OB_DATA_BACKUP_DEST, String.class);
            return Optional.of(dataBackupDest);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> getLogArchiveDest() {
        versionShouldAfterV4();
        try {
            String logArchiveDest = connectTemplate.queryForObject(SELECT_OB_LOG_ARCHIVE_DEST, new Object[]{"path"}, String.class);
            return Optional.of(logArchiveDest);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public void setDataBackupDest(String dest) {
        versionShouldAfterV4();
        connectTemplate.update(getTimeoutSeconds(), SET_DATA_BACKUP_DEST, dest);
    }

    @Override
    public void setLogArchiveDest(String dest) {
        versionShouldAfterV4();
        // The destination is wrapped as a LOCATION attribute, e.g. dest "/data/archive" is sent as
        // "LOCATION=/data/archive".
        connectTemplate.update(getTimeoutSeconds(), SET_LOG_ARCHIVE_DEST, String.format("LOCATION=%s", dest));
    }

    @Override
    public Optional<String> getLogArchiveState() {
        versionShouldAfterV4();
        try {
            String logArchiveState = connectTemplate.queryForObject(SELECT_OB_LOG_ARCHIVE_DEST, new Object[]{"state"}, String.class);
            return Optional.of(logArchiveState);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ObBackupDeletePolicy> getBackupDeletePolicy(String policyName) {
        versionShouldAfterV4();
        List<ObBackupDeletePolicy> obBackupDeletePolicies = connectTemplate.query(SELECT_OB_BACKUP_DELETE_POLICY,
                new Object[]{policyName}, new BeanPropertyRowMapper<>(ObBackupDeletePolicy.class));
        // Returns the first matching row, or empty when no row has this policy name.
        return obBackupDeletePolicies.stream().findFirst();
    }

    @Override
    public void setBackupDeletePolicy(ObBackupDeletePolicyOption option) {
        versionShouldAfterV4();
        if (option.isAutoDeleteExpiredBackup()) {
            // Validate.notNull throws NullPointerException and Validate.isTrue throws
            // IllegalArgumentException, so a bad window stops the call before any statement is
            // sent; zero days is accepted.
            Validate.notNull(option.getRecoveryWindow(), "days is null");
            Validate.isTrue(option.getRecoveryWindow() >= 0, "days should be non-negative");
            // check if backup delete policy already exist
            Optional<ObBackupDeletePolicy> backupDeletePolicy = getBackupDeletePolicy(option.getPolicyName());
            // An existing policy with the same name is dropped first, so the ADD that follows
            // replaces it; the lookup, drop and add are three separate statements.
            if (backupDeletePolicy.isPresent()) {
                connectTemplate.update(DROP_BACKUP_DELETE_POLICY, option.getPolicyName());
            }
            // The window is sent with its unit from getRecoveryWindowWithUnit, not as the bare day
            // count checked above.
            connectTemplate.update(ADD_BACKUP_DELETE_POLICY, option.getPolicyName(), option.getRecoveryWindowWithUnit());
        } else {
            // delete policy by policy name if autoDeleteExpiredBackup == false.
            connectTemplate.update(DROP_BACKUP_DELETE_POLICY, option.getPolicyName());
        }
    }

    @Override
    public void startFullDataBackup(ObBackupOption option) {
        versionShouldAfterV4();
        String sql;
        // PLUS ARCHIVELOG is used only when the version is after OB_VERSION_4210 and the option
        // asks for it; otherwise the flag is ignored and a plain full backup starts.
        if (connectTemplate.versionAfter(OBVersionConstants.OB_VERSION_4210) && option.isPlusArchivelog()) {
            sql = ALTER_SYSTEM_BACKUP_DATABASE_PLUS_ARCHIVELOG;
        } else {
            sql = ALTER_SYSTEM_BACKUP_DATABASE;
        }
        // A blank or whitespace-only description is left out. Otherwise it is bound after a
        // suffix, e.g. with the flag set the SQL becomes "ALTER SYSTEM BACKUP DATABASE PLUS
        // ARCHIVELOG description = ?".
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(), sql + " description = ?", option.getDescription());
        } else {
            connectTemplate.update(getTimeoutSeconds(), sql);
        }
    }

    @Override
    public void startIncDataBackup(ObBackupOption option) {
        versionShouldAfterV4();
        // Same description rule as the full backup, applied to the incremental statement.
        if (StringUtils.isNotBlank(option.getDescription())) {
            connectTemplate.update(getTimeoutSeconds(), ALTER_SYSTEM_BACKUP_INCREMENTAL_DATABASE + " description = ?", option.getDescription());
        } else {
            connectTemplate.update(getTimeoutSeconds(), ALTER_SYSTEM_BACKUP_INCREMENTAL_DATABASE);
        }
    }

    @Override
    public void startLogBackup() {
        versionShouldAfterV4();
        // Runs with the template's default timeout, not getTimeoutSeconds.
        connectTemplate.update(ALTER_SYSTEM_ARCHIVELOG);
    }

    @Override
    public void stopLogBackup() {
        versionShouldAfterV4();
        connectTemplate.update(ALTER_SYSTEM_NOARCHIVELOG);
    }

    @Override
    public void modifyExternalStorageDestAttribute(ExternalStorageDestAttributeModifyOption option) {
        versionShouldAfterV4();
        // valid() runs before the attribute text is built, so invalid options fail without sending
        // a statement.
        option.valid();
        String attributeKey = option.getAttributeType().name();
        String attributeValue = String.join(";", option.getAttributeValues());
        // The attribute becomes KEY=v1;v2, e.g. an attribute type named K with values [a, b] gives
        // "K=a;b", bound with the path to the two placeholders.
        connectTemplate.update(getTimeoutSeconds(), MODIFY_EXTERNAL_STORAGE_DEST, option.getPath(), String.format("%s=%s", attributeKey, attributeValue));
    }

    @Override
    public void disableDbmsSchedule(String jobName) {
        // Unlike the other operations this skips the version guard, passing the job name to
        // DBMS_SCHEDULER.DISABLE with the custom timeout.
        connectTemplate.update(getTimeoutSeconds(), DISABLE_SCHEDULE, jobName);
    }

}
