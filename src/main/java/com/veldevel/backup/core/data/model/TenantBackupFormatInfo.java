package com.veldevel.backup.core.data.model;

import lombok.Data;

@Data
public class TenantBackupFormatInfo {

    private Long obTenantId;

    private String tenantName;

    private Long obClusterId;

    private String clusterName;

    /**
     * Because of this explicit constructor, the class has no no-argument constructor.
     */
    public TenantBackupFormatInfo(Long obTenantId, String tenantName, Long obClusterId, String clusterName) {
        this.obTenantId = obTenantId;
        this.tenantName = tenantName;
        this.obClusterId = obClusterId;
        this.clusterName = clusterName;
    }
}
