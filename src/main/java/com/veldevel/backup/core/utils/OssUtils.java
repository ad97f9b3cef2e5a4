package com.veldevel.backup.core.utils;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssUtils {

    private static final Logger log = LoggerFactory.getLogger(OssUtils.class);

    /**
     * Bit flags, so OBJECT_TYPE_FILE | OBJECT_TYPE_DIRECTORY (0x03) asks listObjects for both
     * kinds.
     */
    public static final int OBJECT_TYPE_FILE = 0x01;
    public static final int OBJECT_TYPE_DIRECTORY = 0x02;

    @Value
    public static class OssPath {
        String bucketName;
        String key;

        private static final Pattern URI_PATTERN = Pattern.compile("^(oss://)?([^/]+)(/(.*?)/?)?$");

        /**
         * Leading and trailing slashes are stripped, so keys never start or end with "/" and toUri
         * can join parts with a single slash.
         */
        public OssPath(String bucketName, String key) {
            this.bucketName = StringUtils.strip(bucketName, "/");
            this.key = StringUtils.strip(key, "/");
        }

        public static OssPath fromUri(String uri) {
            Matcher matcher = URI_PATTERN.matcher(uri);
            // A string that does not match, such as an empty string, fails here with an
            // IllegalArgumentException.
            Validate.isTrue(matcher.matches(), "invalid oss uri: %s", uri);
            String bucketName = matcher.group(2);
            String key = Optional.ofNullable(matcher.group(4)).orElse("");
            return new OssPath(bucketName, key);
        }

        public boolean bucketOnly() {
            return StringUtils.isEmpty(key);
        }

        public String toUri() {
            if (bucketOnly()) {
                return bucketName;
            } else {
                return bucketName + "/" + key;
            }
        }

        public OssPath withBucketName(String bucketName) {
            return this.bucketName == bucketName ? this : new OssPath(bucketName, this.key);
        }

        public OssPath withKey(String key) {
            return this.key == key ? this : new OssPath(this.bucketName, key);
        }
    }

    @Value
    public static class OssStrategy {
        boolean recursive;
        boolean withBucket;

        public OssStrategy(boolean recursive, boolean withBucket) {
            this.recursive = recursive;
            this.withBucket = withBucket;
        }
    }

    public static OSSClient createClient(String endpoint, String accessKeyId, String accessKeySecret, boolean supportCname) {
        ClientConfiguration config = new ClientConfiguration();
        config.setSupportCname(supportCname);
        OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret, config);
        log.info("OSS client created, endpoint={}, accessKeyId={}, supportCname={}, hashCode={}",
                endpoint, accessKeyId, supportCname, System.identityHashCode(client));
        return client;
    }

    /**
     * Checks run from cheapest to broadest: the bucket, then the exact key, then a one-key listing
     * that treats the key as a directory.
     */
    public static boolean objectExists(OSSClient client, String uri) {
        OssPath path = OssPath.fromUri(uri);
        if (!client.doesBucketExist(path.getBucketName())) {
            return false;
        }
        if (path.bucketOnly()) {
            return true;
        }
        if (client.doesObjectExist(path.getBucketName(), path.getKey())) {
            return true;
        }
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(path.getBucketName());
        // The added slash keeps "a/b" from matching a sibling such as "a/bc".
        request.setPrefix(path.getKey() + "/");
        request.setMaxKeys(1);
        ObjectListing objectListing = client.listObjects(request);
        return !objectListing.getObjectSummaries().isEmpty();
    }

    @SneakyThrows
    public static String getObjectContent(OSSClient client, String uri) {
        OssPath path = OssPath.fromUri(uri);
        OSSObject object = client.getObject(path.getBucketName(), path.getKey());
        // The whole object is read into memory and decoded as UTF-8, and the stream is closed.
        try (InputStream inputStream = object.getObjectContent()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    /**
     * The open stream is returned as is, so the caller owns it and must close it.
     */
    public static InputStream getObjectContentStream(OSSClient client, String uri) {
        OssPath path = OssPath.fromUri(uri);
        OSSObject object = client.getObject(path.getBucketName(), path.getKey());
        return object.getObjectContent();
    }

    public static void createObject(OSSClient client, String uri, int type) {
        OssPath basePath = OssPath.fromUri(uri);
        String key = basePath.getKey();
        // A directory is written as an empty object whose key ends with "/".
        if (type == OBJECT_TYPE_DIRECTORY) {
            key = key + "/";
        }

        PutObjectRequest putObjectRequest = new PutObjectRequest(basePath.getBucketName(),
                key, new ByteArrayInputStream(new byte[]{}));

        // The check uses the URI without the slash, so an existing file or directory with that
        // name both count, and nothing is overwritten.
        if (objectExists(client, uri)) {
            log.info("{} already exists", uri);
            return;
        }

        client.putObject(putObjectRequest);
        log.info("created {} success", uri);
    }

    /**
     * delete all objects under the given uri
     *
     * @param client OSSClient
     * @param uri    the key or prefix of the objects
     */
    public static void deleteAllObjects(OSSClient client, String uri) {
        OssPath basePath = OssPath.fromUri(uri);
        // A recursive file-only listing returns every key under the prefix, without the bucket, as
        // the batch delete needs.
        List<String> keys = listObjects(client, uri, OBJECT_TYPE_FILE, new OssStrategy(true, false));

        int deletedCount = 0;
        // Each batch holds at most 1000 keys; an empty listing sends no request and logs 0.
        for (List<String> subKeys : shardList(keys, 1000)) {
            DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(basePath.getBucketName());
            deleteObjectsRequest.setKeys(subKeys);
            // Non-quiet mode makes the result list the deleted keys, which is what the count sums.
            deleteObjectsRequest.setQuiet(false);
            DeleteObjectsResult deleteObjectsResult = client.deleteObjects(deleteObjectsRequest);
            deletedCount += deleteObjectsResult.getDeletedObjects().size();
        }
        log.info("deleted {} objects", deletedCount);
    }

    public static List<String> listObjects(OSSClient client, String uri, int type, OssStrategy strategy) {
        OssPath basePath = OssPath.fromUri(uri);
        log.debug("oss basePath={}", basePath);
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(basePath.getBucketName());
        // An empty key lists the whole bucket; otherwise the trailing slash limits the listing to
        // entries inside that directory.
        if (!Objects.equals(basePath.getKey(), "")) {
            request.setPrefix(basePath.getKey() + "/");
        }
        // With the "/" delimiter, only the direct children are returned as summaries, and deeper
        // entries collapse into common prefixes, which are the directories reported below.
        if (!strategy.isRecursive()) {
            request.setDelimiter("/");
        }
        request.setMaxKeys(1000);

        List<String> keys = new ArrayList<>();
        ObjectListing objectListing;
        // Each page's next marker is fed to the next request until the listing is no longer
        // truncated.
        do {
            objectListing = client.listObjects(request);
            if ((type & OBJECT_TYPE_FILE) != 0) {
                objectListing.getObjectSummaries().stream()
                        .map(OSSObjectSummary::getKey)
                        .forEach(keys::add);
            }

            // Common prefixes are only filled in for a non-recursive listing, so a recursive call
            // asking only for directories gets an empty list.
            if ((type & OBJECT_TYPE_DIRECTORY) != 0) {
                keys.addAll(objectListing.getCommonPrefixes());
            }

            String nextMarker = objectListing.getNextMarker();
            request.setMarker(nextMarker);
        } while (objectListing.isTruncated());

        // withKey strips slashes, so a directory prefix "x/y/" in bucket "b" comes back as
        // "b/x/y".
        return strategy.isWithBucket()
                ? (keys.stream().map(basePath::withKey).map(OssPath::toUri).collect(Collectors.toList()))
                : keys;
    }

    /**
     * Pages through the same way as listObjects, but keeps the full summaries of files only;
     * directories (common prefixes) are dropped.
     */
    public static List<OSSObjectSummary> listObjectSummaries(OSSClient client, String uri, boolean isRecursive) {
        OssPath basePath = OssPath.fromUri(uri);
        log.debug("oss basePath={}", basePath);
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(basePath.getBucketName());
        if (!Objects.equals(basePath.getKey(), "")) {
            request.setPrefix(basePath.getKey() + "/");
        }
        if (!isRecursive) {
            request.setDelimiter("/");
        }
        request.setMaxKeys(1000);

        List<OSSObjectSummary> objects = new ArrayList<>();
        ObjectListing objectListing;
        do {
            objectListing = client.listObjects(request);
            objects.addAll(objectListing.getObjectSummaries());

            String nextMarker = objectListing.getNextMarker();
            request.setMarker(nextMarker);
        } while (objectListing.isTruncated());

        return objects;
    }

    /**
     * Returns subList views of the input, not copies; e.g. 2500 items with size 1000 give slices
     * [0,1000), [1000,2000) and [2000,2500).
     */
    private static <T> List<List<T>> shardList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            int j = Math.min(i + size, list.size());
            result.add(list.subList(i, j));
        }
        return result;
    }
}
