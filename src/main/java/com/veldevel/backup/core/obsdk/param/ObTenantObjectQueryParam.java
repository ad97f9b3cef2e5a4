package com.veldevel.backup.core.obsdk.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of tables and databases: by tenant, database and table name, the objects that exist at a
 * point in time, and which kinds of table to leave out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantObjectQueryParam {
    private Long tenantId;
    private String tenantName;
    private String databaseName;
    private String tableName;
    private OffsetDateTime time;
    private boolean excludeRecycleBin;
    private boolean excludeMaterializedView;
    private boolean excludeHiddenTable;
}
