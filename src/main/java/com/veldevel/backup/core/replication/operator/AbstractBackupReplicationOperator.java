/*
 * Defines what a storage-specific operator must do for backup replication: add a rule from a local
 * bucket to a remote one for given prefixes, report whether replication finished, and delete or
 * detect rules. Subclasses set storageType, which the generated getter exposes.
 */
package com.veldevel.backup.core.replication.operator;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.model.RemoteBucket;

import java.util.List;

import lombok.Getter;

/**
 * @Description Abstract class of backup replication operator
 */
@Getter
public abstract class AbstractBackupReplicationOperator {

    /**
     * Left unset here; the OSS operator assigns it in its constructor.
     */
    protected BackupStorageType storageType;

    public abstract void addRemoteBackupReplication(BackupStorageConnectInfo localBackupConnectInfo,
                                                    List<String> prefixList,
                                                    RemoteBucket remoteBackupBucket) throws Exception;

    public abstract boolean isBackupReplicateDone(BackupStorageConnectInfo localBackupConnectInfo,
                                                  List<String> prefixList,
                                                  RemoteBucket remoteBackupBucket) throws Exception;

    public abstract void deleteReplicationRuleIfExist(BackupStorageConnectInfo localBackupConnectInfo, RemoteBucket remoteBackupBucket);

    public abstract boolean existReplicationRule(BackupStorageConnectInfo sourceConnectInfo, RemoteBucket remoteBucket);

    /**
     * In the OSS operator this variant returns true instead of throwing when the check fails.
     */
    public abstract boolean existReplicateRule(BackupStorageConnectInfo sourceConnectInfo, RemoteBucket remoteBucket);

}
