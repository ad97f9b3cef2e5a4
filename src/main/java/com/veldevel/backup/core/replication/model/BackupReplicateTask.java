/*
 * Holds one replication job: the source and target connections, an optional cross-cloud target,
 * the prefixes to copy, and batch size, interval and timeout. It also carries the cluster, tenant
 * and backup object ids, a status that the field initializer sets to BEGINNING, and an error
 * message.
 */
package com.veldevel.backup.core.replication.model;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class BackupReplicateTask {

    private BackupStorageConnectInfo sourceConnectInfo;

    private BackupStorageConnectInfo targetConnectInfo;

    private CrossCloudInfo crossCloudInfo;

    private List<String> prefixList;

    private Long batchTaskInterval;

    private Long batchTaskTimeout;

    private Long obClusterId;

    private Long obTenantId;

    private Long backupObjectId;

    private int batchTaskSize;

    private BackupReplicateTaskStatus status = BackupReplicateTaskStatus.BEGINNING;

    private String errorMsg;

    /**
     * Both connect infos must be set. For example, buckets "a" and "b" with ids 1, 2 and 3 give
     * the type value followed by "-<a>-<b>-1-2-3", and a null id prints as "null".
     */
    public String getTaskName() {
        return String.format("%s-<%s>-<%s>-%s-%s-%s", sourceConnectInfo.getStorageType().getValue(),
            sourceConnectInfo.getBucket(), targetConnectInfo.getBucket(), obClusterId, obTenantId, backupObjectId);
    }
}
