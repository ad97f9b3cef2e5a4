/*
 * Checks how BackupStorageConnectInfo, built through one static factory per storage type, renders
 * its certificate string, splits a storage URI into a root and a sub path, and decides equality
 * and hash code. Every case builds instances directly and needs no server stub.
 */
package com.veldevel.backup.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Storage connect info per storage type.
 */
class BackupStorageConnectInfoTest {

    @Test
    void formatsCertificatePerType() {
        // The certificate joins host, access_id and access_key with '&' in that order; s3 appends
        // s3_region and cos appends appid, while gcs renders exactly like oss.
        assertEquals("host=ep&access_id=ak&access_key=sk", BackupStorageConnectInfo.oss("oss://b/p", "ep", "ak", "sk").getFormattedCertificate());
        assertEquals("host=ep&access_id=ak&access_key=sk&s3_region=r1",
                BackupStorageConnectInfo.s3("s3://b/p", "r1", "ep", "ak", "sk").getFormattedCertificate());
        assertEquals("host=ep&access_id=ak&access_key=sk&appid=app",
                BackupStorageConnectInfo.cos("cos://b/p", "ep", "ak", "sk", "app").getFormattedCertificate());
        assertEquals("host=ep&access_id=ak&access_key=sk", BackupStorageConnectInfo.gcs("gcs://b", "ep", "ak", "sk").getFormattedCertificate());
        // A local file URI carries no credentials, so its certificate is the empty string and its
        // endpoint is null.
        BackupStorageConnectInfo file = BackupStorageConnectInfo.nfs("file:///data/backup/x/");
        assertEquals("", file.getFormattedCertificate());
        assertNull(file.getEndpoint());
    }

    @Test
    void splitsUrisIntoRootAndSubPath() {
        BackupStorageConnectInfo file = BackupStorageConnectInfo.nfs("file:///data/backup/x/");
        assertEquals("/data/backup/x/", file.getBareUrl());
        assertEquals("file:///data/backup/x", file.getSanitizedUrl());
        assertEquals("/data/backup/x", file.getSanitizedBareUrl());
        assertEquals("/data", file.getRootPath());
        assertEquals("backup/x/", file.getSubPath());
        // A URI that is nothing but the root still yields /data as the root.
        assertEquals("/data", BackupStorageConnectInfo.nfs("file:///data").getRootPath());

        // The upper-case scheme is still recognised: the bucket becomes the root and the rest,
        // dir/, the sub path.
        BackupStorageConnectInfo oss = BackupStorageConnectInfo.oss("OSS://bucket/dir/", "ep", "ak", "sk");
        assertEquals("bucket", oss.getRootPath());
        assertEquals("dir/", oss.getSubPath());
        // With nothing after the bucket, the sub path is empty rather than null.
        assertEquals("", BackupStorageConnectInfo.oss("oss://bucket", "ep", "ak", "sk").getSubPath());
    }

    @Test
    void comparesTheFieldsItsTypeUses() {
        // The fifth oss argument is left out of equality, but the access key is compared.
        assertEquals(BackupStorageConnectInfo.oss("oss://b", "ep", "ak", "sk", "b1"), BackupStorageConnectInfo.oss("oss://b", "ep", "ak", "sk", "b2"));
        assertNotEquals(BackupStorageConnectInfo.oss("oss://b", "ep", "ak", "sk"), BackupStorageConnectInfo.oss("oss://b", "ep", "ak", "sk2"));
        // The s3 region and the cos appid both take part in equality.
        assertNotEquals(BackupStorageConnectInfo.s3("s3://b", "r1", "ep", "ak", "sk"), BackupStorageConnectInfo.s3("s3://b", "r2", "ep", "ak", "sk"));
        assertNotEquals(BackupStorageConnectInfo.cos("cos://b", "ep", "ak", "sk", "a1"), BackupStorageConnectInfo.cos("cos://b", "ep", "ak", "sk", "a2"));
        BackupStorageConnectInfo file = BackupStorageConnectInfo.nfs("file:///data");
        // Changing the access key id on the asLocal result keeps it equal to the original nfs
        // instance, with the same hash code, so nfs equality ignores that field.
        BackupStorageConnectInfo copy = file.asLocal();
        copy.setAccessKeyId("other");
        assertEquals(file, copy);
        assertEquals(file.hashCode(), copy.hashCode());
        // withUri yields an unequal instance whose isSupportCname and isNeedCheckSet flags are
        // both true.
        assertNotEquals(file, file.withUri("file:///other"));
        assertTrue(file.withUri("file:///other").isSupportCname());
        assertTrue(file.withUri("file:///other").isNeedCheckSet());
    }
}
