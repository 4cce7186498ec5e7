// Stand-in for the Aliyun OSS / Amazon S3 storage service (no such server can be had here): a local HTTP/1.1
// server on 127.0.0.1 (ephemeral port) that keeps uploaded objects as files in a folder (<dir>/<bucket>/<key>)
// and answers the REST calls the OSS and S3 Android SDKs make for uploads: put object and the multipart calls
// (initiate, upload part, list parts, complete, abort). Signatures are not checked. Point init's endPoint at
// "http://127.0.0.1:" + StorageServer.start(). (A plain socket server: the OSS SDK reads response headers by
// their exact spelling, e.g. "Content-Type", which com.sun.net.httpserver would rewrite as "Content-type".)
package com.galnetra.stubs.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageServer {
    private static ServerSocket server;
    private static File dir;
    /** A slow link when above 0: an upload (object or part) takes its size at this speed to arrive, and is kept only
     *  if the client still waits for the answer then (an upload it cancelled meanwhile is dropped). */
    public static volatile int kbPerSecond;

    /** Starts the server once (objects kept in a new temporary folder) and returns its port. */
    public static synchronized int start() throws IOException {
        return server != null ? port() : start(Files.createTempDirectory("storage-server").toFile());
    }

    /** Starts the server once, keeping objects under folder; later calls return the running port. */
    public static synchronized int start(File folder) throws IOException {
        if (server == null) {
            dir = folder;
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        daemon(() -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return port();
    }

    public static synchronized int port() {
        return server.getLocalPort();
    }

    /** The stored object's file. */
    public static File object(String bucket, String key) {
        return new File(new File(dir, bucket), key);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "storage-server");
        t.setDaemon(true);
        t.start();
    }

    /** One connection: requests one after another (keep-alive) until the client closes it. */
    private static void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(120_000); // a client gone mid-body does not hold the thread forever
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body;
                if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
                    while (!readLine(in).isEmpty()) { } // trailers
                    body = b.toByteArray();
                } else {
                    int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                    body = in.readNBytes(length);
                    if (body.length < length) return; // the client gave up mid-body and closed the connection: nothing is kept
                }
                if (request[0].equals("PUT") && kbPerSecond > 0) {
                    Thread.sleep(body.length * 1000L / (kbPerSecond * 1024L));
                    socket.setSoTimeout(1);
                    try {
                        in.mark(1);
                        if (in.read() < 0) return; // the client closed the connection: nothing is kept
                        in.reset();
                    } catch (SocketTimeoutException stillWaiting) {
                        // no bytes and not closed: the client waits for the answer
                    } finally {
                        socket.setSoTimeout(120_000);
                    }
                }
                Map<String, String> responseHeaders = new HashMap<>();
                int[] status = {200};
                String xml;
                try {
                    xml = handle(request[0], request[1], headers, body, responseHeaders, status);
                } catch (Exception e) {
                    status[0] = 500;
                    xml = error("InternalError", String.valueOf(e));
                }
                byte[] b = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder("HTTP/1.1 " + status[0] + (status[0] < 300 ? " OK" : " Error") + "\r\n");
                // Every answer carries a fixed request id, where OSS and S3 give each request its
                // own.
                responseHeaders.put("x-oss-request-id", "stub");
                responseHeaders.put("x-amz-request-id", "stub");
                if (xml != null) responseHeaders.put("Content-Type", "application/xml");
                if (status[0] != 204) responseHeaders.put("Content-Length", String.valueOf(b.length));
                for (Map.Entry<String, String> h : responseHeaders.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                if (!request[0].equals("HEAD")) out.write(b);
                out.flush();
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // connection closed or unreadable request: drop the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static String handle(String method, String target, Map<String, String> headers, byte[] body,
                                 Map<String, String> responseHeaders, int[] status) throws Exception {
        int qm = target.indexOf('?');
        String path = URLDecoder.decode(qm < 0 ? target : target.substring(0, qm), "UTF-8").substring(1);
        Map<String, String> q = query(qm < 0 ? null : target.substring(qm + 1));
        String host = String.valueOf(headers.get("host")).replaceFirst(":\\d+$", "");
        String bucket, key;
        if (host.matches("[0-9.]+|localhost|\\[.*]|null")) { // path style: /bucket/key
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        } else { // virtual host style: bucket.host/key
            bucket = host.substring(0, host.indexOf('.'));
            key = path;
        }
        String sha = headers.get("x-amz-content-sha256");
        String enc = headers.get("content-encoding");
        if (sha != null && sha.startsWith("STREAMING-") || enc != null && enc.contains("aws-chunked")) body = unchunk(body);
        String uploadId = q.get("uploadId");
        File upload = uploadId == null ? null : new File(dir, ".uploads/" + uploadId.replaceAll("[^\\w-]", ""));
        if (upload != null && !upload.isDirectory()) {
            status[0] = 404;
            return error("NoSuchUpload", "The specified upload does not exist.");
        } else if (method.equals("PUT") && upload != null) { // upload part
            // Any part number is taken, while S3 only accepts 1 to 10000.
            Files.write(new File(upload, String.valueOf(Integer.parseInt(q.get("partNumber")))).toPath(), body);
            responseHeaders.put("ETag", etag(body));
            return null;
        } else if (method.equals("PUT")) { // put object
            write(object(bucket, key), body);
            responseHeaders.put("ETag", etag(body));
            return null;
        } else if (method.equals("POST") && q.containsKey("uploads")) { // initiate multipart upload
            String id = UUID.randomUUID().toString().replace("-", "");
            new File(dir, ".uploads/" + id).mkdirs();
            return "<InitiateMultipartUploadResult><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>";
        } else if (method.equals("POST") && upload != null) { // complete: join the listed parts in order
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // ETags listed in the body are not compared with the parts, and a listed part that was
            // never uploaded ends in a 500 rather than S3's InvalidPart error.
            Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) all.write(Files.readAllBytes(new File(upload, String.valueOf(Integer.parseInt(m.group(1)))).toPath()));
            write(object(bucket, key), all.toByteArray());
            delete(upload);
            // This is the MD5 of the whole object, unlike S3's multipart ETag, which ends in a
            // dash and the part count.
            String etag = etag(all.toByteArray());
            responseHeaders.put("ETag", etag);
            return "<CompleteMultipartUploadResult><Location>/" + xml(bucket + "/" + key) + "</Location><Bucket>" + xml(bucket)
                    + "</Bucket><Key>" + xml(key) + "</Key><ETag>" + xml(etag) + "</ETag></CompleteMultipartUploadResult>";
        } else if (method.equals("GET") && upload != null) { // list parts
            // All parts come in one page with IsTruncated false, while S3 pages part lists at up
            // to 1000 parts each.
            StringBuilder sb = new StringBuilder("<ListPartsResult><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
                    + "</Key><UploadId>" + xml(uploadId) + "</UploadId><IsTruncated>false</IsTruncated>");
            List<Integer> parts = new ArrayList<>();
            for (String n : upload.list()) parts.add(Integer.parseInt(n));
            parts.sort(null);
            for (int n : parts) {
                byte[] b = Files.readAllBytes(new File(upload, String.valueOf(n)).toPath());
                // LastModified is a fixed time, not when the part arrived.
                sb.append("<Part><PartNumber>").append(n).append("</PartNumber><LastModified>2000-01-01T00:00:00.000Z</LastModified><ETag>")
                        .append(xml(etag(b))).append("</ETag><Size>").append(b.length).append("</Size></Part>");
            }
            return sb.append("</ListPartsResult>").toString();
        } else if (method.equals("DELETE") && upload != null) { // abort
            delete(upload);
            status[0] = 204;
            return null;
        }
        status[0] = 501;
        return error("NotImplemented", method + " " + target + " is not served");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** Takes S3's aws-chunked framing ("<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0) off a body. */
    private static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int eol = i;
            while (raw[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(raw, i, eol - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(raw, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    private static String etag(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.append('"').toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String error(String code, String message) {
        return "<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message><RequestId>stub</RequestId></Error>";
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
