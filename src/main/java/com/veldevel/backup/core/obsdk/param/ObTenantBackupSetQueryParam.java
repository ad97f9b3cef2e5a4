/*
 * Adds file statuses and a tenant id to the inherited task conditions; Lombok's equals, hashCode,
 * toString and builder take in the parent's fields too.
 */
package com.veldevel.backup.core.obsdk.param;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of backup sets: by file status and tenant.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObTenantBackupSetQueryParam extends ObTaskQueryParam {
    private List<String> fileStatusList;
    private Long tenantId;
}
