/*
 * Each connection is served on its own thread, which reads requests one after another. Every
 * request goes through one synchronized handler. That handler keeps multipart parts in memory by
 * upload ID until completion joins them into a file under DIR.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Aliyun OSS endpoint (oss-cn-shanghai.aliyuncs.com, mapped to 127.0.0.1 by stubs/hosts):
 * HTTPS on 127.0.0.1:443 with the stand-ins' self-signed key in stubs/server/stand-in-keystore.jks (trusted
 * through stubs/server/stand-in-truststore.jks), answering the calls of the OSS SDK's resumable upload (initiate,
 * upload part, list parts, complete, abort), a plain put and a get; objects are kept in target/oss-uploads.
 */
public class OssServer {

    public static final File DIR = new File("target/oss-uploads");
    private static final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private static int nextUpload;

    static void start() throws Exception {
        // A plain socket loop, not com.sun.net.httpserver: the SDK reads the headers "ETag" and "Content-Type"
        // with their exact case, which that server rewrites ("Etag", "Content-type").
        final ServerSocket server = ssl().getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "oss-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** TLS with the stand-ins' key, whose certificate names every host of stubs/hosts and 127.0.0.1. */
    static SSLContext ssl() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/server/stand-in-keystore.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Answers the requests of one connection (HTTP/1.1 keep-alive, bodies by Content-Length). */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = readLine(in)).isEmpty(); )
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                Map<String, String> answer = new LinkedHashMap<>();
                byte[] content = handle(request[0], URI.create(request[1]), String.valueOf(headers.get("host")).replaceAll(":\\d+$", ""), body, answer);
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.remove("status")).append("\r\n");
                answer.put("Content-Length", String.valueOf(content.length));
                for (Map.Entry<String, String> h : answer.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return s.length() == 0 ? null : s.toString();
            if (c != '\r') s.append((char) c);
        }
        return s.toString();
    }

    /**
     * Unlike OSS, no request signature or Authorization header is checked. The bucket is parsed
     * but files are stored by key alone, so all buckets share one namespace.
     */
    private static synchronized byte[] handle(String method, URI uri, String host, byte[] body, Map<String, String> answer) throws IOException {
        String key = uri.getPath().substring(1);
        String bucket = host.contains(".oss-") ? host.substring(0, host.indexOf(".oss-")) : key.substring(0, key.indexOf('/'));
        if (!host.contains(".oss-")) key = key.substring(key.indexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String query = uri.getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            q.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String uploadId = q.get("uploadId");
        Backend.requests.add(new Backend.Call("oss:" + method + " /" + key, new LinkedHashMap<String, java.util.List<String>>()));
        answer.put("status", "200 OK");
        answer.put("x-oss-request-id", "standin" + System.nanoTime());
        TreeMap<Integer, byte[]> parts = uploadId == null ? null : uploads.get(uploadId);
        if (uploadId != null && parts == null) {
            answer.put("status", "404 Not Found");
            return xml(answer, "<Error><Code>NoSuchUpload</Code><Message>The specified upload does not exist.</Message></Error>");
        } else if (method.equals("POST") && q.containsKey("uploads")) {
            uploadId = "upload" + (++nextUpload);
            uploads.put(uploadId, new TreeMap<Integer, byte[]>());
            return xml(answer, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && parts != null) {
            parts.put(Integer.valueOf(q.get("partNumber")), body);
            answer.put("ETag", "\"" + md5(body) + "\"");
            return new byte[0];
        } else if (method.equals("GET") && parts != null) {
            // IsTruncated is always false and max-parts and the markers are ignored, unlike OSS,
            // which pages long part lists.
            StringBuilder s = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
                    + "</UploadId><PartNumberMarker>0</PartNumberMarker><NextPartNumberMarker>" + (parts.isEmpty() ? 0 : parts.lastKey())
                    + "</NextPartNumberMarker><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Each part gets the time of this listing as LastModified, not the time of its upload
            // as OSS reports.
            for (Map.Entry<Integer, byte[]> p : parts.entrySet())
                s.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><LastModified>").append(iso.format(new Date()))
                        .append("</LastModified><ETag>\"").append(md5(p.getValue())).append("\"</ETag><Size>").append(p.getValue().length).append("</Size></Part>");
            return xml(answer, s.append("</ListPartsResult>").toString());
        } else if (method.equals("POST") && parts != null) {
            // The part list in the completion body is ignored: every stored part is joined in
            // part-number order, where OSS uses only the listed parts and checks their ETags.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : parts.values()) all.write(p);
            uploads.remove(uploadId);
            store(key, all.toByteArray());
            return xml(answer, "<CompleteMultipartUploadResult><Location>https://" + bucket + ".oss-cn-shanghai.aliyuncs.com/" + key + "</Location><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(all.toByteArray()) + "-" + parts.size() + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("DELETE") && parts != null) {
            uploads.remove(uploadId);
            answer.put("status", "204 No Content");
            return new byte[0];
        } else if (method.equals("PUT")) {
            store(key, body);
            answer.put("ETag", "\"" + md5(body) + "\"");
            return new byte[0];
        } else if (method.equals("GET") && new File(DIR, key).isFile()) {
            // Every object is served as video/mp4 whatever type it was uploaded with, unlike OSS,
            // which returns the stored Content-Type.
            answer.put("Content-Type", "video/mp4");
            return Files.readAllBytes(new File(DIR, key).toPath());
        }
        answer.put("status", "404 Not Found");
        return xml(answer, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
    }

    private static void store(String key, byte[] bytes) throws IOException {
        File f = new File(DIR, key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static byte[] xml(Map<String, String> answer, String xml) {
        answer.put("Content-Type", "application/xml");
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
