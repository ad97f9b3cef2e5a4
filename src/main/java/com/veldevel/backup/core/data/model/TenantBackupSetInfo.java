/*
 * Holds one tenant backup set taken from a dumped info record. The record constructor reads each
 * field by key from a CompoundRecordValue. Lombok supplies the accessors, equals, hashCode,
 * toString and a no-arg constructor, which keeps the field initializers below as defaults.
 */
package com.veldevel.backup.core.data.model;

import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class TenantBackupSetInfo {

    /**
     * 全量备份集Id
     */
    private long fullBackupSetId;

    /**
     * 当前备份集id
     */
    private long backupSetId;


    private long tenantId;
    /**
     * 备份类型 1：全量
     */
    private int backupType = DataBackupVersionInfo.BACKUP_TYPE_PHYSICAL_FULL_DATA_BACKUP;


    private boolean plusArchivelog = false;

    /**
     * 创建日期
     */
    private String date;

    /**
     * 状态
     */
    private int status;

    private int fileStatus = 0;
    private int result = 0;
    private long startReplayScn = 0L;
    private long minRestoreScn = 0L;
    private String minRestoreTime;

    private static final Pattern pattern = Pattern.compile("([0-9]+)}");

    public TenantBackupSetInfo(DumpedInfoFile.CompoundRecordValue map) {
        tenantId = map.nullSafeGetLong("tenant_id");
        // backup_type falls back to an empty string when it is absent, and ValueConverter resolves
        // it to a type code before the branch below compares it.
        backupType = new ValueConverter(map.getOrDefault("backup_type", "")).getType();
        backupSetId = map.nullSafeGetLong("backup_set_id");
        // The backup type decides fullBackupSetId. A full backup points at its own backup_set_id,
        // and every other type points at prev_full_backup_set_id, so a full set and the sets
        // recorded against it carry the same fullBackupSetId.
        if (backupType == DataBackupVersionInfo.BACKUP_TYPE_PHYSICAL_FULL_DATA_BACKUP) { // 全量备份时是自己的id
            fullBackupSetId = map.nullSafeGetLong("backup_set_id");
        } else { // 增量备份时是全量备份的id
            fullBackupSetId = map.nullSafeGetLong("prev_full_backup_set_id");
        }
        plusArchivelog = map.getBooleanOrFalse("plus_archive_log");
        date = map.nullSafeGet("date");
        status = map.nullSafeGetInteger("status");
        fileStatus = map.nullSafeGetInteger("file_status");
        result = map.nullSafeGetInteger("result");
        // Both SCN columns are read as strings and then turned into long values through
        // ValueConverter.
        startReplayScn = new ValueConverter(map.nullSafeGet("start_replay_scn")).getScn();
        minRestoreScn = new ValueConverter(map.nullSafeGet("min_restore_scn")).getScn();
        // Holds the display form of min_restore_scn, read with plain get rather than a nullSafe
        // accessor.
        minRestoreTime = map.get("min_restore_scn_display");
    }

}
