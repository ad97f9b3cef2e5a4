/*
 * Lombok generates accessors, equality, builder and constructors for this record of one tenant's
 * secondary log backup task.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ObLogSecondaryBackupTask {
    /**
     * Primitive ids default to zero and the timestamps to null when the no-args constructor or
     * builder leaves them unset.
     */
    private long clusterId;

    private long incarnation;

    private long logArchiveRound;

    private long tenantId;

    // backup status in secondary backup process
    private String status;

    private long startPieceId;

    private long backupPieceId;

    private Timestamp minFirstTime;

    private Timestamp maxNextTime;
}
