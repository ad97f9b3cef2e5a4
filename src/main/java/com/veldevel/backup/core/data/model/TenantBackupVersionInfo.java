/*
 * Gathers what was found for one tenant of one cluster: the cluster and tenant identity, the data
 * backups in the cluster's backup directory, and the single log backup listing. Identity comes
 * from the four-argument constructor or from setters, and the two backup collections are attached
 * afterwards through their setters. equals and hashCode read all six fields, so an instance's hash
 * changes once the collections are attached or altered, and it should not sit in a hash-based
 * collection while it is still being filled.
 */
package com.veldevel.backup.core.data.model;

import java.util.List;

public class TenantBackupVersionInfo {
    /**
     * 集群信息
     */
    private Long obClusterId;
    private String clusterName;

    /**
     * 租户信息
     */
    private Long obTenantId;
    private String tenantName;

    // 集群下备份目录中的数据备份
    private List<DataBackupVersionInfo> dataBackupVersionInfoList;

    //数据库备份目录中的日志备份，只能有一个日志备份目录
    private LogBackupVersionListInfo logBackupVersionListInfo;

    /**
     * Leaves every field null, including both backup collections.
     */
    public TenantBackupVersionInfo() {}

    /**
     * Sets identity only; dataBackupVersionInfoList and logBackupVersionListInfo stay null until
     * their setters run.
     */
    public TenantBackupVersionInfo(Long obClusterId, String clusterName, Long obTenantId, String tenantName) {
        this.obClusterId = obClusterId;
        this.clusterName = clusterName;
        this.obTenantId = obTenantId;
        this.tenantName = tenantName;
    }

    public Long getObClusterId() {
        return this.obClusterId;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public Long getObTenantId() {
        return this.obTenantId;
    }

    public String getTenantName() {
        return this.tenantName;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object and in
     * its equals and hashCode.
     */
    public List<DataBackupVersionInfo> getDataBackupVersionInfoList() {
        return this.dataBackupVersionInfoList;
    }

    public LogBackupVersionListInfo getLogBackupVersionListInfo() {
        return this.logBackupVersionListInfo;
    }

    public void setObClusterId(Long obClusterId) {
        this.obClusterId = obClusterId;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setObTenantId(Long obTenantId) {
        this.obTenantId = obTenantId;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    /**
     * Keeps the caller's list reference as given; null is accepted, and equals and hashCode treat
     * it as its own value.
     */
    public void setDataBackupVersionInfoList(List<DataBackupVersionInfo> dataBackupVersionInfoList) {
        this.dataBackupVersionInfoList = dataBackupVersionInfoList;
    }

    public void setLogBackupVersionListInfo(LogBackupVersionListInfo logBackupVersionListInfo) {
        this.logBackupVersionListInfo = logBackupVersionListInfo;
    }

    /**
     * Compares the ids first, then the names, then the two collections, and stops at the first
     * difference. Two nulls count as equal, and null against non-null does not. The reverse
     * canEqual call lets a subclass that narrows canEqual refuse equality with a plain instance,
     * so the result is the same in both directions.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TenantBackupVersionInfo)) return false;
        final TenantBackupVersionInfo other = (TenantBackupVersionInfo) o;
        if (!other.canEqual(this)) return false;
        final Object this$obClusterId = this.getObClusterId();
        final Object other$obClusterId = other.getObClusterId();
        if (this$obClusterId == null ? other$obClusterId != null : !this$obClusterId.equals(other$obClusterId))
            return false;
        final Object this$obTenantId = this.getObTenantId();
        final Object other$obTenantId = other.getObTenantId();
        if (this$obTenantId == null ? other$obTenantId != null : !this$obTenantId.equals(other$obTenantId))
            return false;
        final Object this$clusterName = this.getClusterName();
        final Object other$clusterName = other.getClusterName();
        if (this$clusterName == null ? other$clusterName != null : !this$clusterName.equals(other$clusterName))
            return false;
        final Object this$tenantName = this.getTenantName();
        final Object other$tenantName = other.getTenantName();
        if (this$tenantName == null ? other$tenantName != null : !this$tenantName.equals(other$tenantName))
            return false;
        final Object this$dataBackupVersionInfoList = this.getDataBackupVersionInfoList();
        final Object other$dataBackupVersionInfoList = other.getDataBackupVersionInfoList();
        if (this$dataBackupVersionInfoList == null ? other$dataBackupVersionInfoList != null : !this$dataBackupVersionInfoList.equals(other$dataBackupVersionInfoList))
            return false;
        final Object this$logBackupVersionListInfo = this.getLogBackupVersionListInfo();
        final Object other$logBackupVersionListInfo = other.getLogBackupVersionListInfo();
        if (this$logBackupVersionListInfo == null ? other$logBackupVersionListInfo != null : !this$logBackupVersionListInfo.equals(other$logBackupVersionListInfo))
            return false;
        return true;
    }

    /**
     * This is the hook equals relies on. A subclass that overrides it to require its own type
     * keeps equals symmetric.
     */
    protected boolean canEqual(final Object other) {return other instanceof TenantBackupVersionInfo;}

    /**
     * Folds each field into result as result * 59 + fieldHash, using 43 for a null field. For
     * example, obClusterId 1L gives 1 * 59 + 1 = 60; a null obTenantId then gives 60 * 59 + 43 =
     * 3583, and so on through the other four fields. Overflow wraps silently in int arithmetic.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $obClusterId = this.getObClusterId();
        result = result * PRIME + ($obClusterId == null ? 43 : $obClusterId.hashCode());
        final Object $obTenantId = this.getObTenantId();
        result = result * PRIME + ($obTenantId == null ? 43 : $obTenantId.hashCode());
        final Object $clusterName = this.getClusterName();
        result = result * PRIME + ($clusterName == null ? 43 : $clusterName.hashCode());
        final Object $tenantName = this.getTenantName();
        result = result * PRIME + ($tenantName == null ? 43 : $tenantName.hashCode());
        final Object $dataBackupVersionInfoList = this.getDataBackupVersionInfoList();
        result = result * PRIME + ($dataBackupVersionInfoList == null ? 43 : $dataBackupVersionInfoList.hashCode());
        final Object $logBackupVersionListInfo = this.getLogBackupVersionListInfo();
        result = result * PRIME + ($logBackupVersionListInfo == null ? 43 : $logBackupVersionListInfo.hashCode());
        return result;
    }

    /**
     * Embeds the collections through their own toString, so a long dataBackupVersionInfoList makes
     * a long string.
     */
    public String toString() {
        return "TenantBackupVersionInfo(obClusterId=" + this.getObClusterId() + ", clusterName=" + this.getClusterName() + ", obTenantId=" + this.getObTenantId() + ", tenantName=" + this.getTenantName() + ", dataBackupVersionInfoList=" + this.getDataBackupVersionInfoList() + ", logBackupVersionListInfo=" + this.getLogBackupVersionListInfo() + ")";
    }
}
