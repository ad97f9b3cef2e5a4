/*
 * Each request is read whole, then handled under the stub's lock: handle takes the bucket from the
 * first path segment and the key from the rest, route picks the operation by key, method and query
 * parameter, and an OssError becomes an XML error body.
 */
package com.veldevel.backup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the object-storage service (OSS) that the library reaches through the real
 * aliyun-sdk-oss client: a small HTTP server on 127.0.0.1 with a free port, holding buckets and
 * objects in memory. With an IP endpoint the client puts the bucket in the path. It serves bucket
 * and object existence, get, put, list (prefix, delimiter, marker, max-keys), multi-delete, bucket
 * location, and bucket replication add / get / progress / delete. A replication rule copies the
 * source bucket's objects under its prefixes into the target bucket when it is added; its
 * historical progress is the share of those objects that stand in the target. Errors come back
 * as the service's XML error bodies. Requests are not authenticated.
 */
public class OssServerStub implements AutoCloseable {

    private static final DateTimeFormatter ISO_8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC_822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final HttpServer server;

    private final Map<String, Bucket> buckets = new HashMap<>();

    private static final class Bucket {
        private final String location;
        private final TreeMap<String, byte[]> objects = new TreeMap<>();
        private final Map<String, Rule> rules = new LinkedHashMap<>();

        private Bucket(String location) {
            this.location = location;
        }
    }

    private static final class Rule {
        private String id;
        private String targetBucket;
        private String targetLocation;
        private String historical;
        private final List<String> prefixes = new ArrayList<>();
    }

    /**
     * An error the service answers with: HTTP status, error code and message.
     */
    private static final class OssError extends Exception {
        private final int status;
        private final String code;

        private OssError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public OssServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The endpoint a client is pointed at, e.g. http://127.0.0.1:41234.
     */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void createBucket(String bucketName, String location) {
        buckets.putIfAbsent(bucketName, new Bucket(location));
    }

    /**
     * The keys a bucket holds, in order.
     */
    public synchronized List<String> keys(String bucketName) {
        return new ArrayList<>(buckets.get(bucketName).objects.keySet());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String bucketName = path.length() > 1 ? path.substring(1).split("/", 2)[0] : "";
        String key = path.length() > bucketName.length() + 2 ? path.substring(bucketName.length() + 2) : "";
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        try {
            synchronized (this) {
                route(exchange, exchange.getRequestMethod(), bucketName, key, params, body);
            }
        } catch (OssError e) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + e.code + "</Code><Message>"
                    + escape(e.getMessage()) + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>";
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("x-oss-err", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(e.status, -1);
            } else {
                send(exchange, e.status, xml);
            }
        } catch (Exception e) {
            send(exchange, 500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>InternalError</Code><Message>"
                    + escape(String.valueOf(e.getMessage())) + "</Message></Error>");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String bucketName, String key, Map<String, String> params,
            byte[] body) throws Exception {
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null) {
            throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (!key.isEmpty()) {
            objectRequest(exchange, method, bucket, key, body);
        } else if (params.containsKey("acl")) {
            // The ACL is always answered as private, whatever the bucket, where the service
            // returns the ACL set on the bucket.
            send(exchange, 200, "<AccessControlPolicy><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner>"
                    + "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
        } else if (params.containsKey("location")) {
            send(exchange, 200, "<LocationConstraint>" + bucket.location + "</LocationConstraint>");
        } else if (params.containsKey("delete")) {
            deleteObjects(exchange, bucket, parseXml(body));
        } else if (params.containsKey("replicationProgress")) {
            replicationProgress(exchange, bucket, params.get("rule-id"));
        } else if (params.containsKey("replication") && "POST".equals(method)) {
            changeReplication(exchange, bucket, params.get("comp"), parseXml(body));
        } else if (params.containsKey("replication")) {
            getReplication(exchange, bucket);
        } else {
            listObjects(exchange, bucketName, bucket, params);
        }
    }

    private void objectRequest(HttpExchange exchange, String method, Bucket bucket, String key, byte[] body) throws Exception {
        if ("PUT".equals(method)) {
            bucket.objects.put(key, body);
            // The ETag here is the hex of the bytes' Java hash code, not the uppercase content MD5
            // that the service returns for a simple upload.
            exchange.getResponseHeaders().set("ETag", etag(body));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] content = bucket.objects.get(key);
        if (content == null) {
            throw new OssError(404, "NoSuchKey", "The specified key does not exist.");
        }
        exchange.getResponseHeaders().set("ETag", etag(content));
        // Last-Modified is the time of this request, not the time of the upload as on the service;
        // the listing does the same.
        exchange.getResponseHeaders().set("Last-Modified", RFC_822.format(Instant.now()));
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    private void listObjects(HttpExchange exchange, String bucketName, Bucket bucket, Map<String, String> params) throws IOException {
        String prefix = params.getOrDefault("prefix", "");
        String delimiter = params.get("delimiter");
        String marker = params.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(params.getOrDefault("max-keys", "100"));
        List<String> contents = new ArrayList<>();
        Set<String> commonPrefixes = new LinkedHashSet<>();
        String nextMarker = null;
        boolean truncated = false;
        for (String key : bucket.objects.tailMap(marker, false).keySet()) {
            if (!key.startsWith(prefix)
                    || (delimiter != null && marker.endsWith(delimiter) && key.startsWith(marker))) {
                continue;
            }
            int cut = delimiter == null ? -1 : key.indexOf(delimiter, prefix.length());
            String entry = cut < 0 ? key : key.substring(0, cut + delimiter.length());
            if (entry.equals(nextMarker)) {
                continue;
            }
            if (contents.size() + commonPrefixes.size() == maxKeys) {
                truncated = true;
                break;
            }
            if (cut < 0) {
                contents.add(key);
            } else {
                commonPrefixes.add(entry);
            }
            nextMarker = entry;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(bucketName).append("</Name><Prefix>").append(escape(prefix)).append("</Prefix><Marker>")
                .append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys><Delimiter>")
                .append(delimiter == null ? "" : escape(delimiter)).append("</Delimiter><IsTruncated>").append(truncated)
                .append("</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(escape(nextMarker)).append("</NextMarker>");
        }
        for (String key : contents) {
            byte[] content = bucket.objects.get(key);
            xml.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(ISO_8601.format(Instant.now()))
                    .append("</LastModified><ETag>").append(etag(content)).append("</ETag><Type>Normal</Type><Size>")
                    .append(content.length).append("</Size><StorageClass>Standard</StorageClass>")
                    .append("<Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
        }
        for (String commonPrefix : commonPrefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(escape(commonPrefix)).append("</Prefix></CommonPrefixes>");
        }
        send(exchange, 200, xml.append("</ListBucketResult>").toString());
    }

    private void deleteObjects(HttpExchange exchange, Bucket bucket, Document request) throws IOException {
        boolean quiet = Boolean.parseBoolean(text(request.getDocumentElement(), "Quiet"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeleteResult>");
        NodeList keys = request.getElementsByTagName("Key");
        for (int i = 0; i < keys.getLength(); i++) {
            String key = keys.item(i).getTextContent();
            bucket.objects.remove(key);
            if (!quiet) {
                xml.append("<Deleted><Key>").append(escape(key)).append("</Key></Deleted>");
            }
        }
        send(exchange, 200, xml.append("</DeleteResult>").toString());
    }

    private void changeReplication(HttpExchange exchange, Bucket bucket, String comp, Document request) throws Exception {
        Element root = request.getDocumentElement();
        if ("delete".equals(comp)) {
            bucket.rules.remove(text(root, "ID"));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        Rule rule = new Rule();
        rule.id = Objects.toString(text(root, "ID"), "");
        if (rule.id.isEmpty()) {
            rule.id = UUID.randomUUID().toString();
        }
        rule.targetBucket = text(root, "Bucket");
        rule.targetLocation = text(root, "Location");
        rule.historical = Objects.toString(text(root, "HistoricalObjectReplication"), "enabled");
        NodeList prefixes = root.getElementsByTagName("Prefix");
        for (int i = 0; i < prefixes.getLength(); i++) {
            rule.prefixes.add(prefixes.item(i).getTextContent());
        }
        Bucket target = buckets.get(rule.targetBucket);
        if (target == null) {
            throw new OssError(404, "NoSuchBucket", "The target bucket does not exist.");
        }
        bucket.rules.put(rule.id, rule);
        // Only objects present when the rule is added are copied, at once; objects put later are
        // never copied, unlike the service, which also replicates new objects in the background.
        if ("enabled".equals(rule.historical)) {
            bucket.objects.forEach((key, content) -> {
                if (covers(rule, key)) {
                    target.objects.put(key, content.clone());
                }
            });
        }
        exchange.sendResponseHeaders(200, -1);
    }

    private void getReplication(HttpExchange exchange, Bucket bucket) throws Exception {
        if (bucket.rules.isEmpty()) {
            throw new OssError(404, "NoSuchReplicationConfiguration", "The bucket has no replication configuration.");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ReplicationConfiguration>");
        for (Rule rule : bucket.rules.values()) {
            xml.append(ruleXml(rule, "")).append("</Rule>");
        }
        send(exchange, 200, xml.append("</ReplicationConfiguration>").toString());
    }

    private void replicationProgress(HttpExchange exchange, Bucket bucket, String ruleId) throws Exception {
        Rule rule = bucket.rules.get(ruleId);
        if (rule == null) {
            throw new OssError(404, "NoSuchReplicationRule", "The specified replication rule does not exist.");
        }
        Bucket target = buckets.get(rule.targetBucket);
        long covered = bucket.objects.keySet().stream().filter(key -> covers(rule, key)).count();
        long copied = bucket.objects.entrySet().stream()
                .filter(entry -> covers(rule, entry.getKey()) && target != null
                        && Arrays.equals(entry.getValue(), target.objects.get(entry.getKey())))
                .count();
        float progress = covered == 0 ? 1F : (float) copied / covered;
        // The NewObject time is always the current time here, not the point up to which new
        // objects have been replicated.
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ReplicationProgress>"
                + ruleXml(rule, "<Progress><HistoricalObject>" + progress + "</HistoricalObject><NewObject>"
                + ISO_8601.format(Instant.now()) + "</NewObject></Progress>") + "</Rule></ReplicationProgress>");
    }

    private static String ruleXml(Rule rule, String progress) {
        StringBuilder xml = new StringBuilder("<Rule><ID>").append(escape(rule.id)).append("</ID>");
        if (!rule.prefixes.isEmpty()) {
            xml.append("<PrefixSet>");
            rule.prefixes.forEach(prefix -> xml.append("<Prefix>").append(escape(prefix)).append("</Prefix>"));
            xml.append("</PrefixSet>");
        }
        // Status is always doing, where the service also reports starting and closing.
        return xml.append("<Action>ALL</Action><Destination><Bucket>").append(rule.targetBucket).append("</Bucket><Location>")
                .append(Objects.toString(rule.targetLocation, "")).append("</Location></Destination><Status>doing</Status>")
                .append("<HistoricalObjectReplication>").append(rule.historical).append("</HistoricalObjectReplication>")
                .append(progress).toString();
    }

    private static boolean covers(Rule rule, String key) {
        return rule.prefixes.isEmpty() || rule.prefixes.stream().anyMatch(key::startsWith);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Document parseXml(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String etag(byte[] content) {
        return "\"" + Integer.toHexString(Arrays.hashCode(content)).toUpperCase(Locale.ROOT) + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
