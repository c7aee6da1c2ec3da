// Part of the stand-in backend (see Backend): the object store behind the Aliyun OSS stand-in
// (package oss), under /oss/<bucket>/<key>. Multipart uploads: POST ?uploads starts one and answers
// its id; PUT ?partNumber=N&uploadId=U stores a part and answers its eTag (MD5, hex); POST
// ?uploadId=U with lines "N eTag" joins those parts in that order into the object. GET answers the
// object's bytes. Everything is kept in memory.
package com.dravorio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class OssRoutes implements HttpHandler {

    public static final String PREFIX = "/oss/";

    /** Object path (bucket/key) → content. */
    private final Map<String, byte[]> objects = new HashMap<>();
    /** Upload id → object path. */
    private final Map<String, String> uploads = new HashMap<>();
    /** Upload id → part number → content. */
    private final Map<String, Map<Integer, byte[]>> parts = new HashMap<>();

    /** The stored content of bucket/key, or null. */
    public synchronized byte[] object(String bucketAndKey) {
        return objects.get(bucketAndKey);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            synchronized (this) {
                reply = answer(ex);
            }
        } catch (IllegalArgumentException e) {
            // Errors are sent as plain text with 404 or 400; real OSS answers with an XML error
            // document.
            status = e.getMessage().startsWith("no such") ? 404 : 400;
            reply = e.getMessage().getBytes("UTF-8");
        }
        ex.sendResponseHeaders(status, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * No request signature is checked here, unlike OSS, which rejects unsigned requests to a
     * private bucket.
     */
    private byte[] answer(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(PREFIX.length()), "UTF-8");
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        byte[] body = read(ex.getRequestBody());
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            byte[] o = objects.get(path);
            if (o == null)
                throw new IllegalArgumentException("no such object " + path);
            return o;
        }
        if (method.equals("POST") && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, path);
            parts.put(id, new TreeMap<Integer, byte[]>());
            return id.getBytes("UTF-8");
        }
        String id = q.get("uploadId");
        if (id == null || !path.equals(uploads.get(id)))
            throw new IllegalArgumentException("no such upload " + id + " for " + path);
        if (method.equals("PUT")) {
            int n = Integer.parseInt(q.get("partNumber"));
            parts.get(id).put(n, body);
            // The part's eTag comes back as the response body, lowercase and unquoted; real OSS
            // sends it in the ETag header.
            return md5(body).getBytes("UTF-8");
        }
        if (method.equals("POST")) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // Parts are joined in the listed order without an order check; real OSS takes an XML
            // part list and rejects parts that are not in ascending order.
            for (String line : new String(body, "UTF-8").split("\n")) {
                if (line.isEmpty())
                    continue;
                String[] f = line.split(" ");
                byte[] p = parts.get(id).get(Integer.parseInt(f[0]));
                if (p == null || f.length < 2 || !md5(p).equals(f[1]))
                    throw new IllegalArgumentException("part " + f[0] + " missing or its eTag differs");
                whole.write(p);
            }
            objects.put(path, whole.toByteArray());
            uploads.remove(id);
            parts.remove(id);
            return md5(whole.toByteArray()).getBytes("UTF-8");
        }
        throw new IllegalArgumentException("unsupported " + method);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
