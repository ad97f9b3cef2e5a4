/*
 * Plain Lombok data holder for one database history record, with its tenant and its create and
 * drop times.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class ObDatabaseHistory {

    private Long databaseId;

    private String databaseName;

    private Long collationType;

    private Timestamp createTime;

    private Timestamp dropTime;

    private Long tenantId;

    private String tenantName;
}
