/*
 * Defines the common shape of a remote backup replication scheduler. Each concrete scheduler
 * carries an id, a scheduler type, a storage type and the operator that performs the replication.
 * It implements task submission, start, stop, running-state queries and cancellation by task name.
 * The nested thread factory supplies the names of the worker threads.
 */
package com.veldevel.backup.core.replication.scheduler;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.replication.enums.SchedulerType;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.operator.AbstractBackupReplicationOperator;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractBackupReplicateScheduler {

    /**
     * 唯一标识
     */
    protected String schedulerId;
    /**
     * 调度器类型
     */
    protected SchedulerType schedulerType;

    /**
     * 对象存储类型
     */
    protected BackupStorageType storageType;

    /**
     * 远程数据复制操作器
     */
    protected AbstractBackupReplicationOperator replicationOperator;

    /**
     * 调度一次远程数据复制任务
     */
    public abstract Future<BackupReplicateTask> addTask(BackupReplicateTask task);

    /**
     * 启动调度器
     */
    public abstract void start();

    /**
     * 停止调度器
     */
    public abstract void stop();

    /**
     * 查询调度器是否运行中
     */
    public abstract boolean isRunning();

    /**
     * 取消任务
     *
     * @param taskName 指定任务
     * @return 是否提交成功
     */
    public abstract boolean cancel(String taskName);

    public String getSchedulerId() {
        return schedulerId;
    }

    public SchedulerType getSchedulerType() {
        return schedulerType;
    }

    public BackupStorageType getStorageType() {
        return storageType;
    }

    /**
     * Creates threads named with a fixed prefix plus a running counter, so the first thread is
     * backup-replicate-thread-1 and the next is backup-replicate-thread-2.
     */
    static class InitThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so every factory instance shares it: thread numbers keep rising
         * across schedulers and executors instead of restarting at 1.
         */
        private static AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        InitThreadFactory() {
            namePrefix = "backup-replicate-thread-";
        }

        public Thread newThread(Runnable r) {
            return new Thread(r, namePrefix + threadNumber.getAndIncrement());
        }
    }

}
