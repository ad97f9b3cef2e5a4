package com.veldevel.backup.core.utils;

import com.veldevel.backup.core.concurrent.BackupExecutorFactory;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs tasks on the backup common executor.
 */
public class AsyncUtils {

    /**
     * Submits every runnable to the common executor and returns once all of them have ended. A
     * task that throws does not stop the others; its exception is rethrown here.
     */
    public static void runAsync(List<Runnable> runnables) {
        CompletableFuture<?>[] futures = runnables.stream()
                .map(runnable -> CompletableFuture.runAsync(runnable, BackupExecutorFactory.getBackupCommonExecutor()))
                .toArray(CompletableFuture[]::new);
        CompletableFuture.allOf(futures).join();
    }
}
