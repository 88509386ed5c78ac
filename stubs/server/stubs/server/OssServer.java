package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Aliyun OSS endpoint (oss-cn-shanghai.aliyuncs.com, mapped to 127.0.0.1 by stubs/hosts):
 * HTTPS on 127.0.0.1:443 with the self-signed key in stubs/server/oss-keystore.jks (trusted through
 * stubs/server/oss-truststore.jks), answering the calls of the OSS SDK's resumable upload (initiate,
 * upload part, list parts, complete, abort), a plain put and a get; objects are kept in target/oss-uploads.
 */
public class OssServer {

    public static final File DIR = new File("target/oss-uploads");
    private static final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private static int nextUpload;

    static void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/server/oss-keystore.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", OssServer::handle);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(1);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String bucket = host.contains(".oss-") ? host.substring(0, host.indexOf(".oss-")) : key.substring(0, key.indexOf('/'));
        if (!host.contains(".oss-")) key = key.substring(key.indexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            q.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        byte[] body = Backend.readAll(ex.getRequestBody());
        String method = ex.getRequestMethod(), uploadId = q.get("uploadId");
        Backend.requests.add(new Backend.Call("oss:" + method + " /" + key, new java.util.LinkedHashMap<String, java.util.List<String>>()));
        ex.getResponseHeaders().set("x-oss-request-id", "standin" + System.nanoTime());
        synchronized (OssServer.class) {
            TreeMap<Integer, byte[]> parts = uploadId == null ? null : uploads.get(uploadId);
            if (uploadId != null && parts == null) {
                xml(ex, 404, "<Error><Code>NoSuchUpload</Code><Message>The specified upload does not exist.</Message></Error>");
            } else if (method.equals("POST") && q.containsKey("uploads")) {
                uploadId = "upload" + (++nextUpload);
                uploads.put(uploadId, new TreeMap<Integer, byte[]>());
                xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("PUT") && parts != null) {
                parts.put(Integer.valueOf(q.get("partNumber")), body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                Backend.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("GET") && parts != null) {
                StringBuilder s = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
                        + "</UploadId><PartNumberMarker>0</PartNumberMarker><NextPartNumberMarker>" + (parts.isEmpty() ? 0 : parts.lastKey())
                        + "</NextPartNumberMarker><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                for (Map.Entry<Integer, byte[]> p : parts.entrySet())
                    s.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><LastModified>").append(iso.format(new Date()))
                            .append("</LastModified><ETag>\"").append(md5(p.getValue())).append("\"</ETag><Size>").append(p.getValue().length).append("</Size></Part>");
                xml(ex, 200, s.append("</ListPartsResult>").toString());
            } else if (method.equals("POST") && parts != null) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] p : parts.values()) all.write(p);
                uploads.remove(uploadId);
                store(key, all.toByteArray());
                xml(ex, 200, "<CompleteMultipartUploadResult><Location>https://" + bucket + ".oss-cn-shanghai.aliyuncs.com/" + key + "</Location><Bucket>" + bucket
                        + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(all.toByteArray()) + "-" + parts.size() + "\"</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && parts != null) {
                uploads.remove(uploadId);
                Backend.send(ex, 204, "application/xml", new byte[0]);
            } else if (method.equals("PUT")) {
                store(key, body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                Backend.send(ex, 200, "application/xml", new byte[0]);
            } else if (method.equals("GET") && new File(DIR, key).isFile()) {
                Backend.send(ex, 200, "video/mp4", Files.readAllBytes(new File(DIR, key).toPath()));
            } else {
                xml(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
            }
        }
    }

    private static void store(String key, byte[] bytes) throws IOException {
        File f = new File(DIR, key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void xml(HttpExchange ex, int code, String xml) throws IOException {
        Backend.send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
