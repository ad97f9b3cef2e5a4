package com.veldevel.backup.core.obsdk.model;

import lombok.Data;

/**
 * A root service job of a tenant and its progress.
 */
@Data
public class TenantJobProgress {
    private Long tenantId;
    private Long jobId;
    private String jobType;
    private String jobStatus;
    private Long progress;
}
