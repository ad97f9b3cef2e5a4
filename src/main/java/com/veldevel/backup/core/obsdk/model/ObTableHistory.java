package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * A user table with its database, tenant and the times it was created and dropped. Boxed fields,
 * so unset values are null.
 */
@Data
public class ObTableHistory {

    private Long tableId;

    private String tableName;

    private Long tableType;

    private Long databaseId;

    private String databaseName;

    private Long collationType;

    private Timestamp createTime;

    private Timestamp dropTime;

    private Long tenantId;

    private String tenantName;
}
