/*
 * Stand-in for the Aliyun OSS Android SDK's tasks (BucketTask, InitUploadTask, UploadPartTask,
 * CompleteUploadTask): their common part. The stand-in talks plain HTTP to the bucket's address,
 * the system property dravorio.oss.base (default http://media-bucket.example/), where the
 * stand-in backend keeps the objects (com.dravorio.backend.OssRoutes); an object uploaded under
 * a key is then fetched from that address plus the key. Credentials are kept but not checked.
 * A failed request throws a RuntimeException from getResult().
 */
package oss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

abstract class OssTask {

    final String bucket;
    String accessId;
    String secret;

    OssTask(String bucket) {
        this.bucket = bucket;
    }

    public void setCredentials(String accessId, String secret) {
        this.accessId = accessId;
        this.secret = secret;
    }

    /** The address of the bucket's objects (ends with '/'). */
    static String base() {
        return System.getProperty("dravorio.oss.base", "http://media-bucket.example/");
    }

    /** Sends one request for the object key and answers the reply body as text. */
    static String call(String method, String key, String query, byte[] body) {
        try {
            URL url = new URL(base() + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + "?" + query);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
                in.close();
            }
            String reply = buf.toString("UTF-8");
            if (status >= 400)
                throw new RuntimeException("OSS " + method + " " + key + ": " + status + " " + reply);
            return reply;
        } catch (IOException e) {
            throw new RuntimeException("OSS " + method + " " + key + ": " + e, e);
        }
    }
}
