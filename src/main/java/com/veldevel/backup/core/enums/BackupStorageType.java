/*
 * Storage media a backup can target, each with a short type string and the matching URI scheme
 * prefix. getValues lists the type strings in declaration order, and fromValue turns one back into
 * a constant.
 */
package com.veldevel.backup.core.enums;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum BackupStorageType {
    /**
     * 备份存储介质类型
     */
    BACKUP_STORAGE_FILE("file", "file://"),
    BACKUP_STORAGE_OSS("oss", "oss://"),
    BACKUP_STORAGE_COS("cos", "cos://"),
    BACKUP_STORAGE_S3("s3", "s3://"),
    BACKUP_STORAGE_OBS("obs", "obs://"),
    BACKUP_STORAGE_GCS("gcs", "gcs://"),
    BACKUP_STORAGE_BOS("bos", "bos://"),
    BACKUP_STORAGE_AZURE("azblob", "azblob://");

    private final String value;
    private final String prefix;

    BackupStorageType(String value, String prefix) {
        this.value = value;
        this.prefix = prefix;
    }

    /**
     * Builds a new list on every call, starting with file.
     */
    public static List<String> getValues() {
        List<String> valueList = new ArrayList<>();
        for (BackupStorageType b : BackupStorageType.values()) {
            valueList.add(b.value);
        }
        return valueList;
    }

    public static BackupStorageType fromValue(String value) {
        for (BackupStorageType b : BackupStorageType.values()) {
            if (StringUtils.equalsIgnoreCase(b.getValue(), value)) {
                return b;
            }
        }
        // Unknown or null input returns null rather than a default constant, so callers must
        // handle null.
        return null;
    }

    public boolean notFile() {
        return this != BACKUP_STORAGE_FILE;
    }

    public String getValue() {
        return value;
    }

    public String getPrefix() {
        return prefix;
    }
}
