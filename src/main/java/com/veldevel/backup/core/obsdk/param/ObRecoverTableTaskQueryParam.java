package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of recover table tasks: by target tenant, auxiliary tenant or description.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObRecoverTableTaskQueryParam extends ObTaskQueryParam {
    private String targetTenantName;
    private String auxTenantName;
    private String description;
}
