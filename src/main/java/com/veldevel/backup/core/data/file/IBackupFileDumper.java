/*
 * Contract that, given storage connection details and a file path, returns a String.
 */
package com.veldevel.backup.core.data.file;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;

public interface IBackupFileDumper {

    String dumpBackupFile(BackupStorageConnectInfo backupStorageConnectInfo, Path filePath);

}
