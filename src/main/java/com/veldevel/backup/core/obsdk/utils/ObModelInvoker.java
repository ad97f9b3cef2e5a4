/*
 * Converts the time fields of backup, restore and log piece models into the time zone of the
 * tenant they belong to. The constructor reads the system tenant's zone, and for cluster
 * connections each tenant's zone, into a map that later invoke calls read. invoke rewrites the
 * time fields in place and returns the same object, and leaves objects unchanged on clusters
 * before OB_VERSION_4200. getTimeZone falls back to the system tenant's zone for tenants with no
 * entry.
 */
package com.veldevel.backup.core.obsdk.utils;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.constants.OBVersionConstants;
import com.veldevel.backup.core.facade.BackupObAccessorFactory;
import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.model.ObSysVariable;
import com.veldevel.backup.core.obsdk.operator.cluster.MysqlClusterOperator;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;
import com.veldevel.backup.core.utils.TimeUtils;
import com.veldevel.backup.core.utils.TimeZoneUtils;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObModelInvoker {

    private static final Logger log = LoggerFactory.getLogger(ObModelInvoker.class);

    private final ObBackupJdbcTemplate connectTemplate;
    /**
     * Maps tenant id to zone; it is filled only in the constructor and always holds the system
     * tenant key.
     */
    private final Map<Long, ZoneId> timeZoneMap;

    public ObModelInvoker(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
        this.timeZoneMap = new HashMap<>();
        // A tenant-level connection reads only the system zone through an accessor, so every
        // lookup resolves to that zone.
        if (connectTemplate instanceof ObTenantBackupJdbcTemplate) {
            BackupAccessor backupAccessor = BackupObAccessorFactory.newBackupAccessor(
                    (ObTenantBackupJdbcTemplate) connectTemplate);
            ZoneId zoneId = backupAccessor.getSystemTimeZone();
            this.timeZoneMap.put(BackupConstants.SYS_TENANT_ID, zoneId);
        }
        else {
            // Cluster connections also list per-tenant zones; if that listing fails, the error is
            // logged and the map keeps only the system zone, so construction still succeeds.
            MysqlClusterOperator backupOperator = BackupObOperatorFactory.newMysqlClusterOOperator(connectTemplate);
            ZoneId zoneId = backupOperator.getSystemTimeZone();
            this.timeZoneMap.put(BackupConstants.SYS_TENANT_ID, zoneId);
            try {
                List<ObSysVariable> timeZoneList = backupOperator.listTenantSystemTimeZone();
                for (ObSysVariable timeZone : timeZoneList) {
                    // Each tenant's raw system variable text is converted to a ZoneId by
                    // TimeZoneUtils, and the entry replaces the fallback for that tenant.
                    this.timeZoneMap.put(timeZone.getTenantId(), TimeZoneUtils.convertTimeZone(timeZone.getValue()));
                }
            } catch (Exception e) {
                log.error("list tenant system time zone error!", e);
            }
        }
    }

    /**
     * Only objects of the four matched model types change; any other object is returned as is.
     * Data backup tasks use their own tenant's zone, while log backup, restore and piece objects
     * use the system tenant's zone.
     */
    public <T> T invoke(T t) {
        if (this.connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_4200)) {
            return t;
        }
        if (t instanceof ObLogBackupTask) {
            ObLogBackupTask task = (ObLogBackupTask) t;
            ZoneId timeZone = getTimeZone(BackupConstants.SYS_TENANT_ID);
            task.setMinFirstTime(TimeUtils.convertByZoneId(task.getMinFirstTime(), timeZone));
            task.setMaxNextTime(TimeUtils.convertByZoneId(task.getMaxNextTime(), timeZone));
        }
        else if (t instanceof ObDataBackupTask) {
            ObDataBackupTask task = (ObDataBackupTask) t;
            ZoneId timeZone = getTimeZone(task.getTenantId());
            task.setSnapshotVersionTime(TimeUtils.convertByZoneId(task.getSnapshotVersionTime(), timeZone));
        }
        else if (t instanceof ObRestoreTask) {
            ObRestoreTask task = (ObRestoreTask) t;
            ZoneId timeZone = getTimeZone(BackupConstants.SYS_TENANT_ID);
            task.setRestoreFinishTimestamp(TimeUtils.convertByZoneId(task.getRestoreFinishTimestamp(), timeZone));
            task.setRestoreCurrentTimestamp(TimeUtils.convertByZoneId(task.getRestoreCurrentTimestamp(), timeZone));
        }
        else if (t instanceof ObBackupPiece) {
            ObBackupPiece piece = (ObBackupPiece) t;
            ZoneId timeZone = getTimeZone(BackupConstants.SYS_TENANT_ID);
            piece.setCheckpointTs(TimeUtils.convertByZoneId(piece.getCheckpointTs(), timeZone));
            piece.setMaxTs(TimeUtils.convertByZoneId(piece.getMaxTs(), timeZone));
        }
        return t;
    }

    /**
     * Maps each element through invoke, returning a new list that holds the same, possibly
     * modified, objects; older clusters get the input list back unchanged.
     */
    public <T> List<T> invoke(List<T> tList) {
        if (this.connectTemplate.versionBefore(OBVersionConstants.OB_VERSION_4200)) {
            return tList;
        }
        return tList.stream()
                .map(this::invoke)
                .collect(Collectors.toList());
    }

    // 租户无单独时区时回退到系统租户时区
    private ZoneId getTimeZone(Long tenantId) {
        // Tenants have no entry when the cluster listing failed or on tenant-level connections,
        // where the map holds only the system entry.
        return Optional.ofNullable(timeZoneMap.get(tenantId))
                .orElse(timeZoneMap.get(BackupConstants.SYS_TENANT_ID));
    }

}
