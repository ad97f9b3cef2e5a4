/*
 * Two shared thread pools, built once when the class loads and handed out by static getters: a
 * general pool and a smaller one for storage work.
 */
package com.veldevel.backup.core.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackupExecutorFactory {

    /**
     * Threads beyond the 32 core ones start only after the 512-slot queue fills. With no handler
     * given, a task arriving while 64 threads are busy and the queue is full throws
     * RejectedExecutionException.
     */
    private static final ExecutorService BACKUP_COMMON_EXECUTOR =
            new ThreadPoolExecutor(
                    32,
                    64,
                    60,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(512),
                    new BackupThreadFactory("backup-common-executor-"));

    private static final ExecutorService BACKUP_STORAGE_EXECUTOR =
            new ThreadPoolExecutor(
                    16,
                    32,
                    30,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(256),
                    new BackupThreadFactory("backup-storage-executor-"));

    public static ExecutorService getBackupCommonExecutor() {
        return BACKUP_COMMON_EXECUTOR;
    }

    public static ExecutorService getBackupStorageExecutor() {
        return BACKUP_STORAGE_EXECUTOR;
    }
}
