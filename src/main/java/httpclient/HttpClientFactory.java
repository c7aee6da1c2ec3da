/*
 * Builds and runs form-style HTTP requests. get() and post() return a Builder, build() turns the
 * URL and params into an immutable Request, and execute(callback) does the network work on a
 * shared cached thread pool. Hooks are delivered through onMain: first onStart, then onResponse
 * for 2xx or onError for other statuses and IOExceptions, each followed by onAfter. One static
 * CookieManager is shared by all requests: every answer's headers go into it, and its cookies for
 * the URL are added to each new connection, until init() replaces it.
 */
package httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import exception.HttpException;
import http.HttpCallback;
import http.HttpProgress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests with HttpURLConnection: GET sends the params in the query, POST as a form.
 * Requests run on a background thread and answer on the main thread; the session cookie the
 * server sets is kept and sent with every later request.
 */
public class HttpClientFactory {

    /**
     * A cached pool lets each request take an idle thread or a new one, so several requests can
     * run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static CookieManager cookies = new CookieManager();

    /** Starts a new cookie jar (a new session). */
    public static void init(Context context) {
        // Replacing the manager drops every stored cookie; context is not used.
        cookies = new CookieManager();
    }

    public static Builder get() {
        return new Builder("GET");
    }

    public static Builder post() {
        return new Builder("POST");
    }

    public static class Builder {
        private final String method;
        private String url;
        private Map<String, String> params;

        Builder(String method) {
            this.method = method;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** Null entries (and a null map) are left out. */
        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Request build() {
            // Entries with null values are skipped, and the rest are URL-encoded as UTF-8 and
            // joined with '&'. For example {a=1, b="x y", c=null} gives "a=1&b=x+y", in the map's
            // iteration order.
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null)
                        continue;
                    if (form.length() > 0)
                        form.append('&');
                    form.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                }
            }
            if ("GET".equals(method) && form.length() > 0)
                return new Request(method, url + (url.contains("?") ? "&" : "?") + form, null);
            // Any other method carries the form as its body, even when it is empty.
            return new Request(method, url, "GET".equals(method) ? null : form.toString());
        }
    }

    public static class Request {
        private final String method;
        private final String url;
        private final String form;

        Request(String method, String url, String form) {
            this.method = method;
            this.url = url;
            this.form = form;
        }

        public void execute(final HttpCallback callback) {
            // When execute is called on the main thread, onStart has already returned before the
            // task is queued.
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(new HttpProgress());
                }
            });
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Stays 0 if the request fails before a status is read, which is the 0 that
                    // onError documents.
                    int status = 0;
                    HttpException error;
                    Exception cause;
                    try {
                        HttpURLConnection conn = open();
                        status = conn.getResponseCode();
                        // The cookie headers of every answer, success or not, go into the shared
                        // jar before the body is read.
                        cookies.put(URI.create(url), conn.getHeaderFields());
                        // From 400 up, the body comes from the error stream, which may be null;
                        // read() turns null into "".
                        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                        final String body = read(in);
                        conn.disconnect();
                        // Only 2xx counts as success; a 3xx the connection did not follow also
                        // ends in onError, with the body as the message.
                        if (status >= 200 && status < 300) {
                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(body);
                                    callback.onAfter();
                                }
                            });
                            return;
                        }
                        error = new HttpException(body);
                        // An HTTP failure has no separate cause, so the exception argument is the
                        // same HttpException.
                        cause = error;
                    } catch (IOException e) {
                        // Covers timeouts and other I/O failures; status keeps whatever was read
                        // before the failure, or 0.
                        error = new HttpException(e.getMessage(), e);
                        cause = e;
                    }
                    // Final copies so that the main-thread Runnable can capture them.
                    final HttpException failure = error;
                    final Exception exception = cause;
                    final int code = status;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(failure, code, exception);
                            callback.onAfter();
                        }
                    });
                }
            });
        }

        private HttpURLConnection open() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The jar returns a header map, holding a Cookie entry when it has cookies for this
            // URI. Each value is added as its own request property.
            for (Map.Entry<String, List<String>> e : cookies.get(URI.create(url),
                    Collections.<String, List<String>>emptyMap()).entrySet()) {
                for (String value : e.getValue())
                    conn.addRequestProperty(e.getKey(), value);
            }
            // Only non-GET requests have a form; the body is written before execute reads the
            // status code.
            if (form != null) {
                byte[] data = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            return conn;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop ends when read returns -1. Decoding happens only after all bytes are collected,
        // so a multi-byte character split across reads stays whole.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(String s) {
        try {
            // UTF-8 is always supported, so the checked exception is only rethrown unchecked.
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void onMain(Runnable r) {
        // Runs at once when already on the main thread, which keeps the hook order; otherwise it
        // is posted there.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }
}
