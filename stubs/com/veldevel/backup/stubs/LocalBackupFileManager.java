package com.veldevel.backup.stubs;

import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the backup file manager that the library's caller hands in: it works on FILE
 * storage, a local directory whose root is the connect info's uri. Paths are relative to that
 * root; a listing names each entry by its path, with a trailing "/" for a directory, as an object
 * store lists prefixes.
 */
public class LocalBackupFileManager implements IBackupFileManager {

    static Path resolve(BackupStorageConnectInfo connectInfo, Path filePath) {
        return Paths.get(connectInfo.getBareUrl()).resolve(filePath);
    }

    @Override
    public boolean fileExists(BackupStorageConnectInfo connectInfo, Path filePath) {
        return Files.exists(resolve(connectInfo, filePath));
    }

    @Override
    public boolean fileNotExists(BackupStorageConnectInfo connectInfo, Path filePath) {
        return !fileExists(connectInfo, filePath);
    }

    @Override
    public List<String> getFileList(BackupStorageConnectInfo connectInfo, Path backupRootPath, boolean skipListError) {
        try (Stream<Path> entries = Files.list(resolve(connectInfo, backupRootPath))) {
            return entries.sorted()
                    .map(entry -> backupRootPath.resolve(entry.getFileName()) + (Files.isDirectory(entry) ? "/" : ""))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            if (skipListError) {
                return List.of();
            }
            throw new UncheckedIOException(e);
        }
    }
}
