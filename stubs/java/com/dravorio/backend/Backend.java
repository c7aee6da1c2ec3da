// Stand-in for the app's server (app-service/api): a small HTTP server on the JDK's
// com.sun.net.httpserver, keeping all its data in memory (see Store). Routes are grouped per
// area, one class each with a register(Backend) method. A route: b.route("area/path", c -> ...);
// c.me() is the logged-in user (401 without a session), c.req/str/lng read parameters; it returns
// a Map/List (sent as JSON) or a String (sent as a JSON string), or throws new Fail(400, message).
package com.dravorio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {

    public static final String PREFIX = "/app-service/api/";

    /** Handles one request; the returned object is sent as JSON. */
    public interface Route {
        Object handle(Call call) throws Fail;
    }

    /** Answers the request with an error status and a JSON string message. */
    public static class Fail extends Exception {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Store store = new Store();
    /** The object store behind the OSS stand-in, under OssRoutes.PREFIX. */
    public final OssRoutes oss = new OssRoutes();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;

    /** Usage: Backend [port] (0 or none = a free port). Prints the port it listens on. */
    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend listening on http://127.0.0.1:" + b.port() + PREFIX);
    }

    /** Starts a backend with empty data on 127.0.0.1:port (0 = a free port). */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        AccountRoutes.register(b);
        FollowRoutes.register(b);
        VideoRoutes.register(b);
        TopicRoutes.register(b);
        MessageRoutes.register(b);
        ClockRoutes.register(b);
        TalkRoutes.register(b);
        OrderRoutes.register(b);
        SceneRoutes.register(b);
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext(PREFIX, b::serve);
        b.server.createContext(OssRoutes.PREFIX, b.oss);
        b.server.createContext(SceneRoutes.PREFIX, new SceneRoutes());
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a route for a path under PREFIX (answers GET and POST alike). */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        Call call = new Call(this, ex);
        Route route = routes.get(ex.getRequestURI().getPath().substring(PREFIX.length()));
        try {
            if (route == null)
                throw new Fail(404, "no such path");
            synchronized (store) {
                reply = route.handle(call);
            }
        } catch (Fail f) {
            status = f.status;
            reply = f.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] body = json(reply).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The captcha last texted to a mobile number (null if none). */
    public String captcha(String mobile) {
        synchronized (store) {
            return store.captchas.get(mobile);
        }
    }

    /** One request: its parameters (query and form) and its session. */
    public static class Call {
        private final Backend backend;
        private final HttpExchange ex;
        private final Map<String, String> params = new HashMap<>();

        Call(Backend backend, HttpExchange ex) throws IOException {
            this.backend = backend;
            this.ex = ex;
            parse(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; )
                buf.write(b, 0, n);
            parse(buf.toString("UTF-8"));
        }

        private void parse(String form) throws IOException {
            if (form == null || form.isEmpty())
                return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }

        /** The parameter, or null when not sent. */
        public String str(String name) {
            return params.get(name);
        }

        /** The parameter; 400 when missing or empty. */
        public String req(String name) throws Fail {
            String v = params.get(name);
            if (v == null || v.isEmpty())
                throw new Fail(400, "缺少参数" + name);
            return v;
        }

        public long lng(String name) throws Fail {
            try {
                return Long.parseLong(req(name));
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数" + name + "格式错误");
            }
        }

        /** The parameter as a number, or def when not sent or not a number. */
        public long lng(String name, long def) {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The logged-in user's id; 401 without a valid session cookie. */
        public long me() throws Fail {
            Long id = meOrNull();
            if (id == null)
                throw new Fail(401, "请先登录");
            return id;
        }

        public Long meOrNull() {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null)
                return null;
            for (String c : cookie.split(";\\s*"))
                if (c.startsWith("JSESSIONID="))
                    return backend.store.sessions.get(c.substring("JSESSIONID=".length()));
            return null;
        }

        /** Starts a session for the user and hands its cookie to the client. */
        public void login(long userId) {
            String token = UUID.randomUUID().toString();
            backend.store.sessions.put(token, userId);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
        }

        /** Entries of one page (page from 1) of the list, by the page and pageSize params. */
        public <T> List<T> page(List<T> all) {
            int size = (int) lng("pageSize", 20);
            int from = Math.max(0, (int) (lng("page", 1) - 1) * size);
            return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
        }
    }

    /** Maps, collections, strings, numbers, booleans and null as JSON text. */
    public static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{')
                    sb.append(',');
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            for (Object item : (Collection<?>) o) {
                if (sb.charAt(sb.length() - 1) != '[')
                    sb.append(',');
                write(sb, item);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
