package com.veldevel.backup.core.obsdk.accessor;

import com.veldevel.backup.core.obsdk.model.ObBackupDeletePolicy;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;

import java.time.ZoneId;
import java.util.Optional;

/**
 * Tenant-level backup operations: time zone, destinations, archive state, delete policies,
 * starting data and log backups, storage attributes and schedule control. Getters return an empty
 * Optional when the backing query finds no row rather than throwing. Start and set methods only
 * issue the statement; they do not wait for the backup or archive to finish.
 */
public interface BackupAccessor {

    /**
     * get OceanBase Tenant System Time Zone
     *
     * @return tenant system time zone id
     */
    ZoneId getSystemTimeZone();

    /**
     * Set backup parameter
     *
     * @param name  parameter name
     * @param value parameter value
     */
    void setBackupParameter(String name, Object value);

    /**
     * Obtain the data backup destination address of the tenant
     *
     * @return The data backup destination address of the tenant
     */
    Optional<String> getDataBackupDest();

    /**
     * Obtain the log backup destination address of the tenant
     *
     * @return The log backup destination address of the tenant
     */
    Optional<String> getLogArchiveDest();

    /**
     * Set the backup address of the data
     *
     * @param dest The data backup destination address of the tenant
     */
    void setDataBackupDest(String dest);

    /**
     * Set the address to log backups
     *
     * @param dest The log backup destination address of the tenant
     */
    void setLogArchiveDest(String dest);

    /**
     * Obtain the status of logback in tenants
     * <pre>
     * select value from DBA_OB_ARCHIVE_DEST where name = ?;
     * </pre>
     *
     * @return Obtain the status of logback in tenants.
     */
    Optional<String> getLogArchiveState();

    /**
     * get the backup deletion policy
     *
     * @param policyName policyName
     * @return ObBackupDeletePolicy
     */
    Optional<ObBackupDeletePolicy> getBackupDeletePolicy(String policyName);

    /**
     * set the backup deletion policy
     *
     * @param option ObBackupDeletePolicyOption
     */
    void setBackupDeletePolicy(ObBackupDeletePolicyOption option);

    /**
     * start full data backup
     *
     * @param option ObBackupOption
     */
    void startFullDataBackup(ObBackupOption option);

    /**
     * start incremental data backup
     *
     * @param option ObBackupOption
     */
    void startIncDataBackup(ObBackupOption option);

    /**
     * start log backup
     */
    void startLogBackup();

    /**
     * stop log backup
     */
    void stopLogBackup();

    /**
     * modify external storage dest attribute
     *
     * @param option ExternalStorageDestAttributeModifyOption
     */
    void modifyExternalStorageDestAttribute(ExternalStorageDestAttributeModifyOption option);

    /**
     * disable dbms schedule
     *
     * @param jobName job name
     */
    void disableDbmsSchedule(String jobName);
}
