/*
 * Holds one recover table job as mutable fields with Lombok-generated getters, setters, equals,
 * hashCode and toString; every field is boxed or a reference, so an unset one stays null.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One recover table job.
 */
@Data
public class ObRecoverTableTask {
    private Long tenantId;
    private Long jobId;
    private Timestamp startTimestamp;
    private Timestamp finishTimestamp;
    private String status;
    private String auxTenantName;
    private String targetTenantName;
    private String importAll;
    /**
     * The database, table and remap lists are single strings here, so splitting them into items is
     * left to whoever reads them.
     */
    private String dbList;
    private String tableList;
    private Timestamp restoreTimestamp;
    private String restoreOption;
    private String backupDest;
    private String backupSetList;
    private String backupPieceList;
    private String backupPasswd;
    private String externalKmsInfo;
    private String remapDbList;
    private String remapTableList;
    private String remapTablegroupList;
    private String remapTablespaceList;
    private String result;
    private String comment;
    private String description;
}
