/*
 * Holds one tenant's backup storage destination settings as a Lombok @Data bean with generated
 * accessors, equals, hashCode and toString.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ObBackupStorageInfo {
    private Long tenantId;
    private String path;
    private String endpoint;
    private Long destId;
    private String destType;
    private String authorization;
    private String extension;
    private String checkFileName;
    private Timestamp lastCheckTimestamp;
}
