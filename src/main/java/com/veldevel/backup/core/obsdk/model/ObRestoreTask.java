/*
 * Holds one restore job as mutable fields with Lombok-generated accessors, equals, hashCode and
 * toString; every field is boxed or a reference, so an unset value reads as null.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One physical restore job, running or finished.
 */
@Data
public class ObRestoreTask {
    private Long jobId;
    private Long externalJobId;
    private Long restoreTenantId;
    private String restoreTenantName;
    private String status;
    private Timestamp startTime;
    private Timestamp completionTime;
    private Timestamp restoreStartTimestamp;
    private Timestamp restoreFinishTimestamp;
    private Timestamp restoreCurrentTimestamp;
    private String backupDest;
    private String restoreOption;
    private String errorMsg;
    /**
     * Both counts are boxed, so a ratio such as finishPartitionCount / partitionCount must allow
     * for null and for a zero total.
     */
    private Long partitionCount;
    private Long finishPartitionCount;
    private String whiteList;
    private String backupClusterName;
    private Long backupClusterId;
    private String backupTenantName;
    private Long backupTenantId;
    private String dataRestoreProgress;
    private String logRestoreProgress;
    private String description;
}
