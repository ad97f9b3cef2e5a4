package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.IBackupTimeoutResolver;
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

import java.util.List;
import java.util.Optional;

/**
 * Backup operations run for a tenant through a sys-tenant connection. Getters return Optional, so
 * callers must handle an absent value rather than null.
 */
public interface PhysicalTenantWithSysBackupOperator extends IBackupTimeoutResolver {
    /* the tenant that the statements name */
    void setTenantName(String tenantName);

    /* start of get */
    /* get log archive dest by tenant */
    Optional<String> getLogArchiveDest(Long tenantId);

    /* get log archive state by tenant */
    Optional<String> getLogArchiveState(Long tenantId);

    /* get data backup dest */
    Optional<String> getDataBackupDest(Long tenantId);

    /**
     * Returns the TDE backup destination for the tenant. An empty Optional means no value came
     * back.
     */
    Optional<String> getTdeBackupDest(Long tenantId);
    /* end of get */

    /* start of set */
    /* set data backup dest */
    void setDataBackupDest(String dest);

    /* set log archive dest */
    void setLogArchiveDest(String dest);

    /* set backup delete policy */
    void setBackupDeletePolicy(ObBackupDeletePolicyOption backupDeletePolicyOption);
    /* end of set */

    /* start of control */
    /* start log backup */
    void startLogBackup();

    /* stop log backup */
    void stopLogBackup();

    /* resume log backup */
    void resumeLogBackup();

    /* suspend log backup */
    void suspendLogBackup();

    /* start full backup */
    void startFullBackup(ObBackupOption fullBackupOption);

    /* start increment backup */
    void startIncBackup(ObBackupOption incBackupOption);

    /* upgrade backup job */
    void upgradeJob();

    /* start tde key backup */
    void startTdeKeyBackup(TDEBackupOption tdeBackupOption);
    /* end of control */

    /* start of query */
    /* get tenant log backup task */
    Optional<ObLogBackupTask> getTenantLogBackupTask(ObTenantLogBackupTaskQueryParam queryParam);

    /**
     * Takes the same kind of query object as the log-task lookup. The result is Optional because
     * the matching task may not exist.
     */
    Optional<ObDataBackupTask> getTenantDataBackupTask(ObTenantBackupTaskQueryParam queryParam);

    /* set tenant restore_thread_number (for restore) */
    void setRestoreThreadNumber(Long threadNumber);

    /* activate standby tenant */
    void activateStandbyTenant();

    /* end of query */

    /* get logs backup archive period */
    LogArchiveCheckpointIntervalOption getLogBackupPeriod();

    /* set logs backup archive period */
    void setLogBackupPeriod(LogArchiveCheckpointIntervalOption logBackupPeriod);

    /* modify zone region/idc */
    void modifyZoneInfo(ZoneInfoModifyOption zoneInfoModifyOption);

    /* batch modify zone region/idc */
    void batchModifyZoneInfo(List<ZoneInfoModifyOption> zoneInfoModifyOptions);

    /* list backup storage info */
    List<ObBackupStorageInfo> listBackupStorageInfo(ObBackupStorageInfoQueryParam queryParam);
}
