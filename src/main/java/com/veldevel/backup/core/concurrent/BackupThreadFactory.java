/*
 * Gives each thread it creates the shared prefix plus the next value of one atomic counter, so
 * threads created at the same time still get distinct numbers.
 */
package com.veldevel.backup.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread with the prefix and a sequence number, e.g. backup-common-executor-1.
 */
public class BackupThreadFactory implements ThreadFactory {

    private final String namePrefix;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public BackupThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
        // Daemon threads do not keep the JVM alive once the other threads end.
        thread.setDaemon(true);
        return thread;
    }
}
