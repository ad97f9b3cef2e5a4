/*
 * Contract for existence checks on a storage path and for listing names under a root path, with a
 * skipListError flag whose handling is left to each implementation.
 */
package com.veldevel.backup.core.data.file;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;
import java.util.List;

public interface IBackupFileManager {

    boolean fileExists(BackupStorageConnectInfo backupStorageConnectInfo, Path filePath);

    boolean fileNotExists(BackupStorageConnectInfo backupStorageConnectInfo, Path filePath);

    List<String> getFileList(
            BackupStorageConnectInfo backupStorageConnectInfo, Path backupRootPath, boolean skipListError);
}
