/*
 * Groups a source connection, its prefixes and a remote bucket. The constructor is
 * package-private, so outside code builds instances through the builder.
 */
package com.veldevel.backup.core.replication.model;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
public class RemoteBackupInfo {

    private BackupStorageConnectInfo sourceConnectInfo;

    private List<String> prefixList;

    private RemoteBucket remoteBucket;
}
