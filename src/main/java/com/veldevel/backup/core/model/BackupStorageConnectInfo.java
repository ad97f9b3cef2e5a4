/*
 * Holds where and how to reach a backup store (storage type, uri, endpoint, region, credentials,
 * bucket, appId and two flags) and derives from it the strings other code needs. The static
 * factories fill only the fields their store type uses and leave the rest null, except nfs, which
 * fills the credential, endpoint and region fields with the text "invalid". The URL helpers strip
 * the type prefix from uri, then split what remains into a root path and a sub path. equals and
 * hashCode compare type and uri, plus, for the OSS, OBS, GCS, BOS, S3 and COS types, the endpoint
 * and credential fields each of them uses.
 */
package com.veldevel.backup.core.model;

import com.veldevel.backup.core.enums.BackupStorageType;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * BackupConnectInfo
 *
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BackupStorageConnectInfo {
    private BackupStorageType storageType;
    private String uri;
    private String region;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucket;
    private String appId;
    /**
     * Passed to OssUtils.createClient by OssClientWrapper; the builder sets it to true unless told
     * otherwise.
     */
    @Builder.Default
    private boolean supportCname = true;
    @Builder.Default
    private boolean needCheckSet = true;

    public static BackupStorageConnectInfo nfs(String uri) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_FILE;
        connectInfo.uri = uri;
        // FILE storage gets an empty certificate string from getFormattedCertificate, so these
        // fields only hold a non-null marker; getEndpoint still reports null for this type.
        connectInfo.accessKeyId = "invalid";
        connectInfo.accessKeySecret = "invalid";
        connectInfo.endpoint = "invalid";
        connectInfo.region = "invalid";
        return connectInfo;
    }

    public static BackupStorageConnectInfo oss(String uri, String endpoint, String accessKeyId, String accessKeySecret) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_OSS;
        connectInfo.uri = uri;
        connectInfo.endpoint = endpoint;
        connectInfo.accessKeyId = accessKeyId;
        connectInfo.accessKeySecret = accessKeySecret;
        return connectInfo;
    }


    /**
     * Delegates to the four-argument oss factory and then sets bucket, so both OSS variants get
     * the same type and credential setup.
     */
    public static BackupStorageConnectInfo oss(String uri, String endpoint, String accessKeyId, String accessKeySecret, String bucket) {
        BackupStorageConnectInfo connectInfo = oss(uri, endpoint, accessKeyId, accessKeySecret);
        connectInfo.bucket = bucket;
        return connectInfo;
    }

    /**
     * Only this factory sets appId, which the COS certificate string and COS equality both use.
     */
    public static BackupStorageConnectInfo cos(String uri, String endpoint, String accessKeyId, String accessKeySecret, String appId) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_COS;
        connectInfo.uri = uri;
        connectInfo.endpoint = endpoint;
        connectInfo.accessKeyId = accessKeyId;
        connectInfo.accessKeySecret = accessKeySecret;
        connectInfo.appId = appId;
        return connectInfo;
    }

    /**
     * Only this factory sets region, which becomes s3_region in the certificate string and takes
     * part in S3 equality.
     */
    public static BackupStorageConnectInfo s3(String uri, String region, String endpoint, String accessKeyId, String accessKeySecret) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_S3;
        connectInfo.uri = uri;
        connectInfo.region = region;
        connectInfo.endpoint = endpoint;
        connectInfo.accessKeyId = accessKeyId;
        connectInfo.accessKeySecret = accessKeySecret;
        return connectInfo;
    }

    public static BackupStorageConnectInfo obs(String uri, String endpoint, String accessKeyId, String accessKeySecret) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_OBS;
        connectInfo.uri = uri;
        connectInfo.endpoint = endpoint;
        connectInfo.accessKeyId = accessKeyId;
        connectInfo.accessKeySecret = accessKeySecret;
        return connectInfo;
    }

    public static BackupStorageConnectInfo gcs(String uri, String endpoint, String accessKeyId, String accessKeySecret) {
        BackupStorageConnectInfo connectInfo = new BackupStorageConnectInfo();
        connectInfo.storageType = BackupStorageType.BACKUP_STORAGE_GCS;
        connectInfo.uri = uri;
        connectInfo.endpoint = endpoint;
        connectInfo.accessKeyId = accessKeyId;
        connectInfo.accessKeySecret = accessKeySecret;
        return connectInfo;
    }

    /**
     * Copy Constructor
     */
    public BackupStorageConnectInfo(BackupStorageConnectInfo that) {
        // Copies type, uri, region, endpoint, credentials and appId; bucket, supportCname and
        // needCheckSet are not read from that.
        this.storageType = that.storageType;
        this.uri = that.uri;
        this.region = that.region;
        this.endpoint = that.endpoint;
        this.accessKeyId = that.accessKeyId;
        this.accessKeySecret = that.accessKeySecret;
        this.appId = that.appId;
    }

    /**
     * Returns a separate object, so setters called on the result leave this instance unchanged.
     */
    public BackupStorageConnectInfo asLocal() {
        return new BackupStorageConnectInfo(this);
    }

    /**
     * bucket, supportCname and needCheckSet are not passed to the builder, so they are not taken
     * from this instance: bucket is null and the two flags take their default, true.
     */
    public BackupStorageConnectInfo withUri(String newUri) {
        return BackupStorageConnectInfo.builder()
                .uri(newUri)
                .storageType(this.storageType)
                .region(this.region)
                .endpoint(this.endpoint)
                .accessKeyId(this.accessKeyId)
                .accessKeySecret(this.accessKeySecret)
                .appId(this.appId)
                .build();
    }

    /**
     * Removes the type's prefix from the start of uri, ignoring case; a uri without that prefix
     * comes back unchanged, and a null storageType throws NullPointerException here.
     */
    public String getBareUrl() {
        return StringUtils.removeStartIgnoreCase(this.uri, this.storageType.getPrefix());
    }

    public String getSanitizedUrl() {
        // removeEnd strips a single trailing slash only: "a/b//" becomes "a/b/".
        return StringUtils.removeEnd(this.uri, "/");
    }

    public String getSanitizedBareUrl() {
        return StringUtils.removeEnd(getBareUrl(), "/");
    }

    public String getRootPath() {
        String bareUrl = this.getBareUrl();
        if (this.storageType == BackupStorageType.BACKUP_STORAGE_FILE) {
            // root path of a file url lies between the first and second "/"
            int firstIndex = StringUtils.ordinalIndexOf(bareUrl, "/", 1);
            // Example: bare url "/data/backup/x" gives firstIndex 0 and secondIndex 5, so the root
            // is "/data", keeping its leading slash.
            int secondIndex = StringUtils.ordinalIndexOf(bareUrl, "/", 2);
            if (secondIndex != StringUtils.INDEX_NOT_FOUND) {
                return StringUtils.substring(bareUrl, firstIndex, secondIndex);
            } else {
                // With fewer than two slashes, as in "/data", the whole bare url is taken as the
                // root.
                return bareUrl;
            }
        } else {
            // For the other types the root is the text before the first slash, so "bucket/dir"
            // gives "bucket"; with no slash at all the whole bare url is returned.
            return StringUtils.substringBefore(bareUrl, "/");
        }
    }

    public String getSubPath() {
        String bareUrl = this.getBareUrl();
        String rootPath = this.getRootPath();
        // substringAfter cuts after the first occurrence of the root, then the leading slash is
        // stripped: "bucket/dir/sub" gives "dir/sub" and the file url "/data/backup/x" gives
        // "backup/x"; when the root is the whole bare url the result is empty.
        String subPath = StringUtils.substringAfter(bareUrl, rootPath);
        return StringUtils.stripStart(subPath, "/");
    }

    public String getEndpoint() {
        // Overrides the Lombok getter: FILE storage reports no endpoint even though nfs stores a
        // marker in the field.
        if (this.storageType == BackupStorageType.BACKUP_STORAGE_FILE) {
            return null;
        }
        return this.endpoint;
    }

    /**
     * Builds the query-style credential string for the type, e.g. endpoint "h", id "i", key "k"
     * give "host=h&access_id=i&access_key=k"; S3 appends s3_region and COS appends appid. A null
     * field is formatted as the text "null", and types not listed here, FILE among them, get an
     * empty string.
     */
    public String getFormattedCertificate() {
        switch (this.storageType) {
            case BACKUP_STORAGE_OSS:
            case BACKUP_STORAGE_OBS:
            case BACKUP_STORAGE_GCS:
            case BACKUP_STORAGE_BOS:
            case BACKUP_STORAGE_AZURE:
                return String.format("host=%s&access_id=%s&access_key=%s", this.endpoint, this.accessKeyId, this.accessKeySecret);
            case BACKUP_STORAGE_S3:
                return String.format("host=%s&access_id=%s&access_key=%s&s3_region=%s", this.endpoint, this.accessKeyId, this.accessKeySecret, this.region);
            case BACKUP_STORAGE_COS:
                return String.format("host=%s&access_id=%s&access_key=%s&appid=%s", this.endpoint, this.accessKeyId, this.accessKeySecret, this.appId);
            default:
                return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BackupStorageConnectInfo)) {
            return false;
        }
        BackupStorageConnectInfo that = (BackupStorageConnectInfo) o;

        // 存储模式和连接串必须一致
        if (!Objects.equals(this.storageType, that.storageType)) {
            return false;
        }
        if (!StringUtils.equals(this.uri, that.uri)) {
            return false;
        }

        // AZURE and FILE reach the default branch, so for them a matching type and uri is enough;
        // bucket and the two flags are never compared for any type.
        switch (this.storageType) {
            case BACKUP_STORAGE_OSS:
            case BACKUP_STORAGE_OBS:
            case BACKUP_STORAGE_GCS:
            case BACKUP_STORAGE_BOS:
                return StringUtils.equals(this.endpoint, that.endpoint)
                        && StringUtils.equals(this.accessKeyId, that.accessKeyId)
                        && StringUtils.equals(this.accessKeySecret, that.accessKeySecret);
            case BACKUP_STORAGE_S3:
                return StringUtils.equals(this.region, that.region)
                        && StringUtils.equals(this.endpoint, that.endpoint)
                        && StringUtils.equals(this.accessKeyId, that.accessKeyId)
                        && StringUtils.equals(this.accessKeySecret, that.accessKeySecret);
            case BACKUP_STORAGE_COS:
                return StringUtils.equals(this.endpoint, that.endpoint)
                        && StringUtils.equals(this.accessKeyId, that.accessKeyId)
                        && StringUtils.equals(this.accessKeySecret, that.accessKeySecret)
                        && StringUtils.equals(this.appId, that.appId);
            default:
                return true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares for each type, so equal objects get equal
        // hashes; the switch throws NullPointerException when storageType is null.
        switch (this.storageType) {
            case BACKUP_STORAGE_OSS:
            case BACKUP_STORAGE_OBS:
            case BACKUP_STORAGE_GCS:
            case BACKUP_STORAGE_BOS:
                return Objects.hash(this.storageType, this.uri, this.endpoint, this.accessKeyId, this.accessKeySecret);
            case BACKUP_STORAGE_S3:
                return Objects.hash(this.storageType, this.uri, this.region, this.endpoint, this.accessKeyId, this.accessKeySecret);
            case BACKUP_STORAGE_COS:
                return Objects.hash(this.storageType, this.uri, this.endpoint, this.accessKeyId, this.accessKeySecret, this.appId);
            default:
                return Objects.hash(this.storageType, this.uri);
        }
    }

    /**
     * accessKeySecret and appId are left out of the text, while uri, endpoint and accessKeyId
     * still appear in it.
     */
    public String toStringAfterDesensitized() {
        return "BackupConnectInfo{" +
                "region='" + region + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", uri='" + uri + '\'' +
                ", storageType=" + storageType +
                "', bucketName='" + bucket + "'" +
                '}';
    }
}
