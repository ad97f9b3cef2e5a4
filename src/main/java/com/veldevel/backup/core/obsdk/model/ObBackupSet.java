/*
 * Holds one backup set's record as a mutable Lombok @Data bean, so getters, setters, equals,
 * hashCode and toString all come from the fields below.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ObBackupSet {
    private Long tenantId;
    private String incarnation;
    private Long destId;
    private Long backupSetId;
    private String backupType;
    private Long prevFullBackupSetId;
    private Long prevIncBackupSetId;
    private Timestamp startTime;
    private Timestamp endTime;
    private String status;
    private String fileStatus;
    private String plusArchivelog;
    /**
     * Each SCN field and its Timestamp counterpart are set independently; nothing here keeps a
     * pair consistent.
     */
    private Long startReplayScn;
    private Timestamp startReplayTs;
    private Long minRestoreScn;
    private Timestamp minRestoreTs;
    private Long outputBytes;
    private String path;
    private String date;
}
