/*
 * Builds one combined data and log backup record for each tenant. Each entry of the
 * tenant-id-to-name map becomes a task that calls the subclass's getDataBackupInfo and
 * getLogBackupInfo. All tasks run through AsyncUtils.runAsync and write into a shared map, whose
 * values are returned after runAsync returns.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供默认实现
 */
public abstract class AbstractBackupInfoManager implements BackupInfoManager {

  private static final Logger log = LoggerFactory.getLogger(AbstractBackupInfoManager.class);

  @Override
  public List<TenantBackupVersionInfo> getDataAndLogBackupInfo(String clusterName, Long obClusterId,
      Map<String, String> tenantIdNameMap, BackupStorageConnectInfo connectInfo) {

    // This is a concurrent map because the tasks may put into it from several threads at once.
    // Keying by tenant id leaves at most one record per id.
    Map<Long, TenantBackupVersionInfo> resultMap = new ConcurrentHashMap<>();
    List<Runnable> runnables = new ArrayList<>();
    for (Map.Entry<String, String> entry : tenantIdNameMap.entrySet()) {
      // The id is parsed before the task is built, so a non-numeric key throws
      // NumberFormatException out of this method instead of being logged by a task.
      Long obTenantId = Long.valueOf(entry.getKey());
      String tenantName = entry.getValue();
      Runnable runnable = () -> {
        try {
          TenantBackupVersionInfo tenantBackupVersionInfo = new TenantBackupVersionInfo(obClusterId, 
              clusterName, obTenantId, tenantName);
          tenantBackupVersionInfo.setDataBackupVersionInfoList(getDataBackupInfo(clusterName, obClusterId, tenantName, 
              obTenantId, connectInfo));
          tenantBackupVersionInfo.setLogBackupVersionListInfo(getLogBackupInfo(clusterName, obClusterId, obTenantId,
              connectInfo));
          resultMap.put(obTenantId, tenantBackupVersionInfo);
        } catch (Exception e) {
          // A failing tenant is only logged and left out of the result, so the other tenants still
          // complete.
          log.warn("parse tenantBackupVersionInfo failed caused by {}", e.getMessage(), e);
        }
      };
      runnables.add(runnable);
    }
    log.info("submit {} parse tasks for {}", runnables.size(), tenantIdNameMap);
    AsyncUtils.runAsync(runnables);
    return new ArrayList<>(resultMap.values());
  }
}
