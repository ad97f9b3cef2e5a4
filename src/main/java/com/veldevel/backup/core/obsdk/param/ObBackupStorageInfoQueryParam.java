package com.veldevel.backup.core.obsdk.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of backup storage info: by tenant, path and dest type. Null or empty conditions are left
 * out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupStorageInfoQueryParam {
    private Long tenantId;
    private String path;
    private String destType;
}
