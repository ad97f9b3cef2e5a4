/*
 * Keeps one replication scheduler per storage type, source bucket and target bucket in a static
 * concurrent map, and hands it out started. startSemaphoreScheduler first checks that both ends
 * are OSS and then builds the map key. It refuses a key already held by a scheduler of another
 * type, stores a semaphore scheduler backed by an OSS operator if none is there, and starts
 * whatever the map holds. The map is shared by every caller for as long as the class is loaded.
 */
package com.veldevel.backup.core.replication;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.SchedulerType;
import com.veldevel.backup.core.replication.operator.AbstractBackupReplicationOperator;
import com.veldevel.backup.core.replication.operator.OSSBackupReplicationOperator;
import com.veldevel.backup.core.replication.scheduler.AbstractBackupReplicateScheduler;
import com.veldevel.backup.core.replication.scheduler.SemaphoreBackupReplicateScheduler;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupReplicationSchedulerFactory {

    private static final Logger log = LoggerFactory.getLogger(BackupReplicationSchedulerFactory.class);

    /**
     * Keyed by getKey. Nothing in this class removes entries, so a scheduler stays registered once
     * added.
     */
    private static final ConcurrentHashMap<String, AbstractBackupReplicateScheduler> ALL_SCHEDULER =
        new ConcurrentHashMap<>();

    /**
     * Create or get a semaphore scheduler
     * 
     * @param source source storage connect info
     * @param target target storage connect info
     * @return the started semaphore scheduler
     */
    public static SemaphoreBackupReplicateScheduler startSemaphoreScheduler(BackupStorageConnectInfo source,
            BackupStorageConnectInfo target) {
        validateStorageType(source, target);

        String key = getKey(source.getStorageType(), source.getBucket(), target.getBucket());
        AbstractBackupReplicateScheduler scheduler = ALL_SCHEDULER.get(key);

        // A key may be reused only by the same scheduler type; any other type already stored under
        // the key makes the call fail.
        if (scheduler != null && scheduler.getSchedulerType() != SchedulerType.SEMAPHORE_SCHEDULER) {
            throw new RuntimeException(String.format(
                "Another type of backup replicate scheduler already exists between source address and target address. source=[%s], target=[%s]",
                source, target));
        }

        AbstractBackupReplicationOperator operator = getBackupReplicationOperator(source.getStorageType());
        // putIfAbsent followed by a fresh get means that callers racing on one key all end up
        // starting the single stored instance. The operator and scheduler built here are simply
        // dropped when the key already exists.
        ALL_SCHEDULER.putIfAbsent(key, new SemaphoreBackupReplicateScheduler(operator));
        scheduler = ALL_SCHEDULER.get(key);
        // start is called on every request, including when the scheduler was already in the map.
        scheduler.start();
        return (SemaphoreBackupReplicateScheduler) scheduler;
    }

    private static String getKey(BackupStorageType backupStorageType, String sourceId, String targetId) {
        // Joins the type value and the two bucket names with underscores; buckets "a" and "b" give
        // the type value followed by "_a_b".
        return backupStorageType.getValue() + "_" + sourceId + "_" + targetId;
    }

    /**
     * Verify before constructing a scheduler
     * 
     * @param source source address
     * @param target target address
     */
    private static void validateStorageType(BackupStorageConnectInfo source, BackupStorageConnectInfo target) {
        // Both ends must share a type and only OSS passes, so the throw branch of
        // getBackupReplicationOperator is not reached from startSemaphoreScheduler.
        if (source.getStorageType() != target.getStorageType()) {
            throw new RuntimeException(
                "backup storage type different between source and the target, can't start semaphore scheduler!");
        }
        if (source.getStorageType() != BackupStorageType.BACKUP_STORAGE_OSS) {
            throw new RuntimeException(String.format("Unsupported backup replicate storage type: [%s]",
                source.getStorageType().getValue()));
        }
    }

    private static AbstractBackupReplicationOperator getBackupReplicationOperator(BackupStorageType storageType) {
        if (storageType == BackupStorageType.BACKUP_STORAGE_OSS)
            return new OSSBackupReplicationOperator();
        else {
            throw new RuntimeException(
                String.format("Unsupported backup replicate storage type: [%s]", storageType.getValue()));
        }
    }
}
