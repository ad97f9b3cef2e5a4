/*
 * Lombok @Data bean for one backup piece. Each SCN field has a matching Timestamp field, and Long
 * ids name the tenant, round, piece, destination and copy.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ObBackupPiece {
    private Long tenantId;
    private Long roundId;
    private Long backupPieceId;
    private Long destId;
    private Long copyId;
    private String createDate;
    private Long startScn;
    private Timestamp startTs;
    private Long checkpointScn;
    private Timestamp checkpointTs;
    private Long maxScn;
    private Timestamp maxTs;
    private String status;
    private String fileStatus;
    private String compatible;
    private Long startPieceId;
    private String path;
    private Long outputBytes;
}
