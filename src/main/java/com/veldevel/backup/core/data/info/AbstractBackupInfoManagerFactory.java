/*
 * Chooses which BackupInfoManager implementation to build, either from a version flag supplied by
 * a subclass or from whether a path exists in backup storage. Both methods return either
 * PhysicalBackupInfoManager or PhysicalAdvancedBackupInfoManager.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;

public abstract class AbstractBackupInfoManagerFactory {

  public abstract boolean isObVersionBeforeV4();

  /**
   * 根据备份系统版本判断备份系统类型
   * backupFileDumper 备份文件导出客户端对象
   * backupFileManager 备份文件管理器
   * */
  public BackupInfoManager getBackupInfoManagerByObVersion(
      IBackupFileDumper backupFileDumper,
      IBackupFileManager backupFileManager,
      String incarnation) {
    // The incarnation argument is used only when this flag is false.
    if (isObVersionBeforeV4()) {
      return new PhysicalBackupInfoManager(backupFileDumper, backupFileManager);
    }
    return new PhysicalAdvancedBackupInfoManager(backupFileDumper, backupFileManager, incarnation);
  }

  /**
   * 根据备份路径判断备份系统类型
   */
  public BackupInfoManager getBackupInfoManagerByBackupPath(
      IBackupFileDumper backupFileDumper,
      IBackupFileManager backupFileManager,
      BackupStorageConnectInfo connectInfo,
      Path path) {
    // A missing path selects PhysicalBackupInfoManager. Otherwise the advanced manager is built
    // with the two-argument constructor, so it keeps its default incarnation segment.
    if (backupFileManager.fileNotExists(connectInfo, path)) {
      return new PhysicalBackupInfoManager(backupFileDumper, backupFileManager);
    }
    return new PhysicalAdvancedBackupInfoManager(backupFileDumper, backupFileManager);
  }
}
