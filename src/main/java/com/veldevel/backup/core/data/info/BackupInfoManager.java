package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.util.List;
import java.util.Map;

/**
 * 统一管理备份相关元数据的获取
 * 包含获取：
 *    租户备份/恢复的备份版本信息，
 *    租户的日志备份版本列表
 *    实例的租户信息
 * 根据ob版本号对改动进行了隔离
 * 创建方式可以通过AbstractBackupInfoManagerFactory.getBackupInfoManagerByObVersion获得
 */
public interface BackupInfoManager {

  /**
   * Get data backup version info of all tenants.
   */
  List<DataBackupVersionInfo> getDataBackupInfo(
      String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo) throws Exception;

  /** Get data backup version info of one tenant. */
  List<DataBackupVersionInfo> getDataBackupInfo(
      String clusterName, Long obClusterId, String tenantName, Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception;

  /** Get archive log backup version info of one tenant. */
  LogBackupVersionListInfo getLogBackupInfo(
      String clusterName, Long obClusterId, Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception;

  /**
   * tenantIdNameMap maps decimal tenant id strings to tenant names, and its keys must parse as
   * Long. This method declares no checked exception.
   */
  List<TenantBackupVersionInfo> getDataAndLogBackupInfo(
      String clusterName, Long obClusterId, Map<String, String> tenantIdNameMap, BackupStorageConnectInfo connectInfo);

  TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo) throws Exception;

  /**
   * Returns the shape getDataAndLogBackupInfo takes: tenant id string to tenant name.
   */
  Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo) throws Exception;

}
