/*
 * Pairs a tenant's string id and name with a numeric Long id.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ObTenantId {

    private String tenantId;
    private String tenantName;
    private Long obTenantId;

}
