/*
 * Builds an OSS client from a backup connect info and releases it in close, so a caller can hold
 * it in try-with-resources. The constructor rejects FILE storage before any client is made, then
 * creates the client from the endpoint, both credentials and the supportCname flag, and close
 * shuts that client down.
 */
package com.veldevel.backup.core.model;

import com.aliyun.oss.OSSClient;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.utils.OssUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * ossClient 资源需要被释放，AutoCloseable
 * Wrapper
 *
 */
@Getter
@EqualsAndHashCode
@ToString
public final class OssClientWrapper implements AutoCloseable{

    /**
     * Lombok's equals, hashCode and toString for this class all rest on this one client field.
     */
    private final OSSClient ossClient;

    public OssClientWrapper(BackupStorageConnectInfo backupConnectInfo) {
        if (backupConnectInfo.getStorageType() == BackupStorageType.BACKUP_STORAGE_FILE) {
            throw new RuntimeException("wrong backup storage type " + backupConnectInfo.getStorageType().getValue());
        }
        this.ossClient = OssUtils.createClient(
                backupConnectInfo.getEndpoint(),
                backupConnectInfo.getAccessKeyId(),
                backupConnectInfo.getAccessKeySecret(),
                backupConnectInfo.isSupportCname()
        );
    }

    @Override
    public void close() throws Exception {
        ossClient.shutdown();
    }
}
