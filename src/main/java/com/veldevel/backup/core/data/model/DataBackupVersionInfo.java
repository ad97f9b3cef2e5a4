/*
 * Builds the version details of one backup from any of three sources, and turns its raw numbers
 * into instants and modes. A logical backup is read from an underscore-separated version string. A
 * physical backup is read either from a key/value record of a dumped info file or from a tenant
 * backup-set object, and each constructor fills recoverableTimestamp and recoverableScn in its own
 * way. The time getters guess each stored number's unit from its digit count, and isInScope
 * filters on the recoverable time. Lombok generates the accessors, equals, hashCode, toString and
 * an empty constructor that keeps the field defaults below.
 */
package com.veldevel.backup.core.data.model;

import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_BACKUP_DATA_VERSION;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_BACKUP_LEVEL;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_BACKUP_SNAPSHOT_VERSION;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_BACKUP_TYPE;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_DATE;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_FROZEN_SCHEMA_VERSION;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_FROZEN_SNAPSHOT_VERSION;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_FULL_BACKUP_SET_ID;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_INC_BACKUP_SET_ID;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_IS_MARK_DELETED;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_PREV_BACKUP_DATA_VERSION;
import static com.veldevel.backup.core.data.model.DumpedInfoFile.KEY_STATUS;

import com.veldevel.backup.core.data.model.DumpedInfoFile.CompoundRecordValue;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.TimeScope;
import com.veldevel.backup.core.utils.TimeUtils;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class DataBackupVersionInfo {
    /**
     * getBaseDataFileName joins this prefix, "_" and baseDataVersion, so baseDataVersion 7 gives
     * "base_data_7".
     */
    private static final String BASE_DATA_FILE_NAME_PREFIX = "base_data";
    public static final int BACKUP_TYPE_LOGICAL = 0;
    public static final int BACKUP_TYPE_PHYSICAL_FULL_DATA_BACKUP = 1;
    public static final int BACKUP_TYPE_PHYSICAL_INCREMENTAL_DATA_BACKUP = 2;
    public static final int BACKUP_LEVEL_CLUSTER = 0;
    public static final int BACKUP_LEVEL_TENANT = 1;

    private BackupMode backupMode;
    private int backupType = BACKUP_TYPE_LOGICAL;
    /**
     * -1 marks "not set"; the TenantBackupSetInfo constructor never assigns it, so it stays -1
     * there.
     */
    private long currentDataVersion = -1;
    private long freezeTimestamp = 0;
    private long recoverableScn = 0;
    private long recoverableTimestamp = 0;
    private int backupResult = 0;
    private long baseDataVersion = -1;
    private long schemaVersion = 0;
    private Long backupSetId;
    private Long fullBackupSetId;
    private boolean plusArchivelog = false;
    private boolean markDeleted;
    private String date;
    private int backupLevel = BACKUP_LEVEL_CLUSTER;
    private String tenantId;

    /**
     * Reads type_dataVersion_freezeTs_result[_baseVersion[_schemaVersion]]: "2_12_345_1_10" gives
     * backupType 2, currentDataVersion 12, freezeTimestamp 345, backupResult 1 and baseDataVersion
     * 10, while schemaVersion stays 0. Parts after the sixth are ignored, and a non-numeric part
     * throws NumberFormatException.
     */
    public DataBackupVersionInfo(String versionStr) {
        this.backupMode = BackupMode.LOGICAL_BACKUP;

        // String.split drops trailing empty parts, so "1_2_3_" counts as three parts and is
        // rejected too.
        if (StringUtils.isEmpty(versionStr) || versionStr.split("_").length < 4) {
            throw new RuntimeException("Parsing the backup file failed caused by invalid version: " + versionStr);
        }

        String[] split = versionStr.split("_");
        backupType = Integer.parseInt(split[0]);
        currentDataVersion = Long.parseLong(split[1]);
        freezeTimestamp = Long.parseLong(split[2]);
        // The string carries only a freeze timestamp, so both recoverable fields copy it.
        recoverableTimestamp = freezeTimestamp;
        recoverableScn = recoverableTimestamp;
        backupResult = Integer.parseInt(split[3]);
        if (split.length > 4) {
            baseDataVersion = Long.parseLong(split[4]);
        }
        if (split.length > 5) {
            schemaVersion = Long.parseLong(split[5]);
        }
    }

    /**
     * Every key read through nullSafeGet* must be present and numeric, or a RuntimeException is
     * thrown; is_mark_deleted, date and backup_level fall back to false, "" and "0".
     */
    public DataBackupVersionInfo(CompoundRecordValue map) {
        this.backupMode = BackupMode.PHYSICAL_BACKUP;
        backupType = map.nullSafeGetInteger(KEY_BACKUP_TYPE);
        currentDataVersion = map.nullSafeGetLong(KEY_BACKUP_DATA_VERSION);
        freezeTimestamp = map.nullSafeGetLong(KEY_FROZEN_SNAPSHOT_VERSION);
        recoverableTimestamp = map.nullSafeGetLong(KEY_BACKUP_SNAPSHOT_VERSION);
        recoverableScn = recoverableTimestamp;
        backupResult = map.nullSafeGetInteger(KEY_STATUS);
        // A full backup is its own base, so baseDataVersion equals currentDataVersion; an
        // incremental one takes its base and set id from the prev/inc keys. full_backup_set_id is
        // still required in both branches because it is also read below.
        if (backupType == BACKUP_TYPE_PHYSICAL_FULL_DATA_BACKUP) {
            this.baseDataVersion = currentDataVersion;
            this.backupSetId = map.nullSafeGetLong(KEY_FULL_BACKUP_SET_ID);
        } else {
            this.baseDataVersion = map.nullSafeGetLong(KEY_PREV_BACKUP_DATA_VERSION);
            this.backupSetId = map.nullSafeGetLong(KEY_INC_BACKUP_SET_ID);
        }
        schemaVersion = map.nullSafeGetLong(KEY_FROZEN_SCHEMA_VERSION);
        this.fullBackupSetId = map.nullSafeGetLong(KEY_FULL_BACKUP_SET_ID);
        markDeleted = map.getBooleanOrFalse(KEY_IS_MARK_DELETED);
        date = map.getOrDefault(KEY_DATE, "");
        // A backup_level that is present but not numeric throws NumberFormatException.
        backupLevel = Integer.parseInt(map.getOrDefault(KEY_BACKUP_LEVEL, "0"));
    }

    /**
     * Sets only the recoverable point, result, set ids, flags and date; currentDataVersion,
     * baseDataVersion, freezeTimestamp and backupLevel keep their defaults.
     */
    public DataBackupVersionInfo(TenantBackupSetInfo inf) {
        this.backupMode = BackupMode.PHYSICAL_BACKUP;
        this.backupType = inf.getBackupType();
        // NANOSECONDS.toNanos is the identity, so the SCN is stored unchanged.
        recoverableScn = TimeUnit.NANOSECONDS.toNanos(inf.getMinRestoreScn());
        if (!StringUtils.isEmpty(inf.getMinRestoreTime())) {
            // Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]", reads it in the JVM's
            // default time zone, and throws IllegalArgumentException on any other form.
            Timestamp timestamp = Timestamp.valueOf(inf.getMinRestoreTime());
            // getTime()/1000 keeps whole seconds, and multiplying by 1000000000 gives nanoseconds;
            // getNanos then adds the fraction, so a ".25" suffix adds 250000000.
            recoverableTimestamp = timestamp.getTime() / 1000 * 1000000000 + timestamp.getNanos();
        } else {
            // Without a restore time the recoverable time falls back to the SCN value.
            recoverableTimestamp = recoverableScn;
        }
        backupResult = inf.getResult();
        fullBackupSetId = inf.getFullBackupSetId();
        backupSetId = inf.getBackupSetId();
        plusArchivelog = inf.isPlusArchivelog();
        // Any non-zero file status counts as deleted.
        markDeleted = inf.getFileStatus() != 0;
        date = inf.getDate();
    }

    public Instant getFreezeTimeInstant() {
        // A 19-digit value is read as nanoseconds, and any other length, including 0, as
        // microseconds: 1700000000000000000 is nanoseconds, while 1700000000000000 (16 digits) is
        // microseconds. A minus sign counts as a digit here.
        if (Long.toString(freezeTimestamp).length() == 19) {
            return TimeUtils.nsToInstant(freezeTimestamp);
        }
        return TimeUtils.usToInstant(freezeTimestamp);
    }

    public Instant getRecoverableScnInstant() {
        if (Long.toString(recoverableScn).length() == 19) {
            return TimeUtils.nsToInstant(recoverableScn);
        }
        return TimeUtils.usToInstant(recoverableScn);
    }

    public Instant getRecoverableTimeInstant() {
        if (Long.toString(recoverableTimestamp).length() == 19) {
            return TimeUtils.nsToInstant(recoverableTimestamp);
        }
        return TimeUtils.usToInstant(recoverableTimestamp);
    }

    /**
     * The logical type 0 counts as a full backup.
     */
    public boolean isFullDataBackup() {
        return backupType == BACKUP_TYPE_LOGICAL || backupType == BACKUP_TYPE_PHYSICAL_FULL_DATA_BACKUP;
    }

    public boolean isIncrementalDataBackup() {
        return backupType == BACKUP_TYPE_PHYSICAL_INCREMENTAL_DATA_BACKUP;
    }

    public boolean isClusterBackup() {
        return backupLevel == BACKUP_LEVEL_CLUSTER;
    }

    public boolean isTenantBackup() {
        return backupLevel == BACKUP_LEVEL_TENANT;
    }

    /**
     * An invalid scope accepts every backup; otherwise the recoverable time is tested, not the
     * freeze time.
     */
    public boolean isInScope(TimeScope timeScope) {
        if (!timeScope.isValid()) {
            return true;
        }

        return timeScope.includes(getRecoverableTimeInstant());
    }

    public String getBaseDataFileName() {
        return BASE_DATA_FILE_NAME_PREFIX + "_" + baseDataVersion;
    }

    public DataBackupMode getDataBackupMode() {
        // Logical backups always report FULL, even when their string carried type 2.
        if (backupMode == BackupMode.LOGICAL_BACKUP) {
            return DataBackupMode.FULL_BACKUP;
        }

        return isFullDataBackup() ? DataBackupMode.FULL_BACKUP : DataBackupMode.INCREMENTAL_BACKUP;
    }

}
