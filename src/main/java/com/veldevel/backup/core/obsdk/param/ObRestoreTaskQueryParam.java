package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of restore tasks: by restored tenant, job id or description.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObRestoreTaskQueryParam extends ObTaskQueryParam {
    private String restoreTenantName;
    private Long jobId;
    private String description;
}
