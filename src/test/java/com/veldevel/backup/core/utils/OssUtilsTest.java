package com.veldevel.backup.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.OSSObjectSummary;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.model.OssClientWrapper;
import com.veldevel.backup.core.utils.OssUtils.OssPath;
import com.veldevel.backup.core.utils.OssUtils.OssStrategy;
import com.veldevel.backup.stubs.OssServerStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Object storage helpers through the real OSS client, against the OSS stand-in.
 */
class OssUtilsTest {

    private OssServerStub oss;
    private OssClientWrapper wrapper;
    private OSSClient client;

    @BeforeEach
    void start() throws Exception {
        oss = new OssServerStub();
        oss.createBucket("bk1", "oss-cn-hangzhou");
        wrapper = new OssClientWrapper(BackupStorageConnectInfo.oss("oss://bk1", oss.endpoint(), "ak", "sk"));
        client = wrapper.getOssClient();
        client.putObject("bk1", "backup/data/set_1/meta", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        client.putObject("bk1", "backup/data/set_2/meta", new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
        client.putObject("bk1", "backup/clog/round_1", new ByteArrayInputStream("y".getBytes(StandardCharsets.UTF_8)));
        client.putObject("bk1", "backupx/other", new ByteArrayInputStream("z".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    void stop() throws Exception {
        wrapper.close();
        oss.close();
    }

    @Test
    void checksReadsAndCreatesObjects() throws Exception {
        assertTrue(OssUtils.objectExists(client, "oss://bk1/backup/data/set_1/meta"));
        // The result is true for a prefix that exists only as a directory, and for a bucket alone.
        // It is false for a missing prefix and for a missing bucket.
        assertTrue(OssUtils.objectExists(client, "oss://bk1/backup/data"));
        assertTrue(OssUtils.objectExists(client, "oss://bk1"));
        assertFalse(OssUtils.objectExists(client, "oss://bk1/backup/none"));
        assertFalse(OssUtils.objectExists(client, "oss://missing/backup"));

        assertEquals("hello", OssUtils.getObjectContent(client, "oss://bk1/backup/data/set_1/meta"));
        try (InputStream stream = OssUtils.getObjectContentStream(client, "bk1/backup/data/set_2/meta")) {
            assertEquals("x", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A missing key surfaces as an OSSException with the service's error code, not as null or
        // an empty string.
        OSSException missing = assertThrows(OSSException.class, () -> OssUtils.getObjectContent(client, "oss://bk1/backup/none"));
        assertEquals("NoSuchKey", missing.getErrorCode());

        // The directory type stores a key ending in a slash and the file type stores the key as
        // given, as checked further down.
        OssUtils.createObject(client, "oss://bk1/backup/new_dir", OssUtils.OBJECT_TYPE_DIRECTORY);
        OssUtils.createObject(client, "oss://bk1/backup/new_file", OssUtils.OBJECT_TYPE_FILE);
        // an existing object is left as it is
        OssUtils.createObject(client, "oss://bk1/backup/data/set_1/meta", OssUtils.OBJECT_TYPE_FILE);
        assertEquals("hello", OssUtils.getObjectContent(client, "oss://bk1/backup/data/set_1/meta"));
        assertTrue(oss.keys("bk1").containsAll(List.of("backup/new_dir/", "backup/new_file")));
    }

    @Test
    void listsFilesAndDirectoriesAndDeletesAll() {
        // The two types are bit flags, so OR-ing them lists both kinds.
        int both = OssUtils.OBJECT_TYPE_FILE | OssUtils.OBJECT_TYPE_DIRECTORY;
        // Non-recursive: only the direct child directories are listed, keeping their trailing
        // slash and without the bucket name.
        assertEquals(List.of("backup/clog/", "backup/data/"),
                OssUtils.listObjects(client, "oss://bk1/backup", both, new OssStrategy(false, false)));
        // The second flag puts the bucket name in front and drops the trailing slash.
        assertEquals(List.of("bk1/backup/data/set_1", "bk1/backup/data/set_2"),
                OssUtils.listObjects(client, "oss://bk1/backup/data/", OssUtils.OBJECT_TYPE_DIRECTORY, new OssStrategy(false, true)));
        assertEquals(List.of("backup/clog/round_1", "backup/data/set_1/meta", "backup/data/set_2/meta"),
                OssUtils.listObjects(client, "oss://bk1/backup", OssUtils.OBJECT_TYPE_FILE, new OssStrategy(true, false)));
        // Non-recursive file listing under backup/ is empty, because only directories sit directly
        // there.
        assertEquals(List.of(), OssUtils.listObjects(client, "oss://bk1/backup", OssUtils.OBJECT_TYPE_FILE, new OssStrategy(false, false)));
        List<OSSObjectSummary> summaries = OssUtils.listObjectSummaries(client, "oss://bk1/backup/data", true);
        // Sizes come in key order: 5 bytes for "hello" under set_1 and 1 byte for "x" under set_2.
        assertEquals(List.of(5L, 1L), summaries.stream().map(OSSObjectSummary::getSize).collect(Collectors.toList()));

        // more than one page of 1000 keys, deleted in batches
        IntStream.range(0, 1205).forEach(i -> client.putObject("bk1", String.format("bulk/k%04d", i), new ByteArrayInputStream(new byte[0])));
        // 1205 keys are more than one 1000-key page, so getting all of them back shows the listing
        // follows the pages. %04d keeps the keys in numeric order.
        assertEquals(1205, OssUtils.listObjects(client, "oss://bk1/bulk", OssUtils.OBJECT_TYPE_FILE, new OssStrategy(true, true)).size());
        OssUtils.deleteAllObjects(client, "oss://bk1/bulk");
        OssUtils.deleteAllObjects(client, "oss://bk1/backup");
        // Only the key outside the deleted prefixes is left.
        assertEquals(List.of("backupx/other"), oss.keys("bk1"));
    }

    @Test
    void parsesOssUris() {
        // The scheme and trailing slash are stripped, and a bare bucket gives an empty key.
        assertEquals(new OssPath("bk1", "a/b"), OssPath.fromUri("oss://bk1/a/b/"));
        assertEquals(new OssPath("bk1", ""), OssPath.fromUri("bk1"));
        assertTrue(OssPath.fromUri("oss://bk1/").bucketOnly());
        // A path parsed without a scheme is written back without one.
        assertEquals("bk1/a", OssPath.fromUri("bk1/a").toUri());
        // A leading slash means an empty bucket name, which is rejected.
        assertThrows(IllegalArgumentException.class, () -> OssPath.fromUri("/a"));
        assertThrows(RuntimeException.class, () -> new OssClientWrapper(BackupStorageConnectInfo.nfs("file:///data")));
    }
}
