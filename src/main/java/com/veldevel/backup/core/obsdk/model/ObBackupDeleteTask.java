package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One backup delete task: a backup set or a piece removed from the backup destination.
 */
@Data
public class ObBackupDeleteTask {
    private Long tenantId;
    private Long taskId;
    private Long incarnation;
    private Long jobId;
    private String taskType;
    private Long businessId;
    private Long roundId;
    private Long destId;
    private Timestamp startTime;
    private Timestamp endTime;
    private String status;
    private Long totalLsCount;
    private Long finishLsCount;
    private String result;
    private String comment;
    private String path;
}
