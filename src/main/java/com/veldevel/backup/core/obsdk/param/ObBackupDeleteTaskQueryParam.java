package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of backup delete tasks: by task type and tenant.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObBackupDeleteTaskQueryParam extends ObTaskQueryParam {
    private String taskType;
    private Long tenantId;
}
