// Stand-in for the app's REST API (the real server cannot be had): a small HTTP server on loopback
// that answers the requests the app sends, in the form the app sends them, working on the data in
// DataStore. This file holds the transport: routing, the X-Auth session header, a Date header on
// every reply, errors as HTTP 200 bodies starting {"error":, no caching, UTF-8, and byte ranges for
// file downloads. The requests themselves are answered in AccountApi, ContentApi, ConversationApi
// and ViewApi.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** Gson for replies: keeps non-ASCII text and '=' as they are (the body is sent as UTF-8). */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final DataStore store;
    private final File logFile;
    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    private volatile int downloadRate;

    /**
     * Starts on 127.0.0.1 (port 0 picks a free one) with the data loaded from dataFile; reset codes
     * and other notable events are appended to logFile. I/O failures come out unchecked.
     */
    public static BackendServer start(int port, File dataFile, File logFile) {
        try {
            return new BackendServer(port, DataStore.load(dataFile), logFile);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private BackendServer(int port, DataStore store, File logFile) throws IOException {
        this.store = store;
        this.logFile = logFile;
        AccountApi.register(this);
        ContentApi.register(this);
        ConversationApi.register(this);
        ViewApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Requests being answered right now. */
    public int activeRequests() {
        return active.get();
    }

    /** When the last request started or finished (System.currentTimeMillis). */
    public long lastActivityMillis() {
        return lastActivity.get();
    }

    /** The data the server works on. Tests may read it and, holding its lock, change it. */
    public DataStore store() {
        return store;
    }

    /**
     * Sends file bodies (downloads) at this many bytes a second, in one burst a second, as over a
     * slow link; 0 sends them at once. A file being sent this way no longer counts in
     * activeRequests once its headers are out, so the device can be used while it arrives.
     */
    public void setDownloadRate(int bytesPerSecond) {
        downloadRate = bytesPerSecond;
    }

    public File logFile() {
        return logFile;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Usage: BackendServer [port] [data.json] [log file] */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File log = new File(args.length > 2 ? args[2] : new File(data.getAbsoluteFile().getParentFile(), "server.log").getPath());
        BackendServer server = start(port, data, log);
        System.out.println("Backend stand-in listening on " + server.url() + " (reset codes go to " + log + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Appends one line to the server's log file (reset codes, charges, purchases). */
    void log(String line) {
        if (logFile == null) return;
        synchronized (this) {
            File parent = logFile.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
                w.println(DataStore.now() + " " + line);
            } catch (IOException e) {
                System.err.println("stub server log: " + e);
            }
        }
    }

    // ---- Routing ----

    interface Handler {
        Reply handle(Call c) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder re = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(re.toString());
        }
    }

    /** Routes are tried in the order they are added. method is GET, POST or PUT ("*" for any). */
    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    /**
     * While the device stand-in holds this (a new window laying out its first frame), requests wait;
     * the device's own probes (header X-Stub-Probe) pass.
     */
    public final java.util.concurrent.locks.ReentrantLock hold = new java.util.concurrent.locks.ReentrantLock();

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestHeaders().getFirst("X-Stub-Probe") == null) { hold.lock(); hold.unlock(); }
        active.incrementAndGet();
        lastActivity.set(System.currentTimeMillis());
        boolean released = false;
        try {
            Reply reply;
            try {
                reply = dispatch(ex);
            } catch (ApiError e) {
                reply = Reply.error(e);
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(new ApiError(500, "InternalErrorException", "خطای داخلی سرور: " + e));
            }
            released = send(ex, reply);
        } finally {
            ex.close();
            lastActivity.set(System.currentTimeMillis());
            if (!released) active.decrementAndGet();
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            boolean methodOk = r.method.equals("*") || r.method.equals(method)
                    || (method.equals("HEAD") && r.method.equals("GET"));
            if (!methodOk) continue;
            Call call = new Call(this, ex, method, path);
            for (int i = 0; i < r.names.size(); i++) call.params.put(r.names.get(i), m.group(i + 1));
            call.readBody();
            synchronized (store) {
                call.session = store.session(ex.getRequestHeaders().getFirst("X-Auth"));
                return r.handler.handle(call);
            }
        }
        if (pathKnown) throw new ApiError(405, "MethodNotAllowedHttpException", "روش درخواست " + method + " برای " + path + " پشتیبانی نمی شود");
        throw new ApiError(404, "NotFoundHttpException", "مسیر " + path + " پیدا نشد");
    }

    private static String httpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /** Returns true when a slow file body was sent after the request stopped counting as active. */
    private boolean send(HttpExchange ex, Reply reply) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Date", httpDate(new Date()));
        h.set("Cache-Control", "no-cache, no-store, must-revalidate");
        h.set("Pragma", "no-cache");
        h.set("Expires", "0");
        h.set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) h.set(e.getKey(), e.getValue());
        // The session is named on every reply made under a live one; sign-in names the new one.
        String session = reply.session != null ? reply.session : currentSession(ex);
        if (session != null) h.set("X-Auth", session);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else if (body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, body.length);
            int rate = reply.file ? downloadRate : 0;
            boolean released = false;
            try (OutputStream os = ex.getResponseBody()) {
                if (rate > 0) {
                    active.decrementAndGet();
                    released = true;
                    for (int at = 0; at < body.length; at += rate) {
                        if (at > 0) Thread.sleep(1000);
                        os.write(body, at, Math.min(rate, body.length - at));
                        os.flush();
                    }
                } else os.write(body);
            } catch (IOException | InterruptedException e) {
                // The client went away mid-body (a paused download); nothing to do.
            }
            return released;
        }
        return false;
    }

    private String currentSession(HttpExchange ex) {
        synchronized (store) {
            DataStore.Session s = store.session(ex.getRequestHeaders().getFirst("X-Auth"));
            return s == null ? null : s.id;
        }
    }

    // ---- Request and reply ----

    /** An API error, sent as HTTP 200 {"error":{"message","code","type"}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String type;

        ApiError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body;
        String session;
        boolean file;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(JsonElement e) {
            Reply r = new Reply();
            r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply error(ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("message", e.getMessage());
            err.addProperty("code", e.code);
            err.addProperty("type", e.type);
            JsonObject o = new JsonObject();
            o.add("error", err);
            return json(o);
        }

        static Reply html(String html) {
            Reply r = new Reply();
            r.contentType = "text/html; charset=UTF-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = type;
            r.body = body;
            return r;
        }

        /**
         * A file with its ETag, answering "Range: bytes=N-" (or N-M) with 206 and Content-Range,
         * unless If-Range names another ETag, in which case the whole file goes out as 200.
         */
        static Reply file(Call c, byte[] data, String type, String etag) {
            Reply r = bytes(200, type, data);
            r.file = true;
            r.headers.put("ETag", etag);
            r.headers.put("Accept-Ranges", "bytes");
            String range = c.header("Range");
            String ifRange = c.header("If-Range");
            if (range == null || (ifRange != null && !ifRange.equals(etag))) return r;
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) return r;
            long len = data.length;
            long start, end;
            if (m.group(1).isEmpty()) {                     // suffix range: the last N bytes
                start = Math.max(0, len - Long.parseLong(m.group(2)));
                end = len - 1;
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
            }
            if (start >= len || start > end) {
                Reply bad = bytes(416, type, new byte[0]);
                bad.headers.put("Content-Range", "bytes */" + len);
                bad.headers.put("ETag", etag);
                return bad;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            Reply p = bytes(206, type, part);
            p.file = true;
            p.headers.put("ETag", etag);
            p.headers.put("Accept-Ranges", "bytes");
            p.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            return p;
        }
    }

    static final class Call {
        final BackendServer server;
        final DataStore store;
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = new byte[0];
        DataStore.Session session;

        Call(BackendServer server, HttpExchange ex, String method, String path) {
            this.server = server;
            this.store = server.store;
            this.ex = ex;
            this.method = method;
            this.path = path;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        long id(String name) {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "NotFoundHttpException", "شناسه نامعتبر: " + params.get(name));
            }
        }

        String form(String key) {
            return form.get(key);
        }

        String requireForm(String key) {
            String v = form.get(key);
            if (v == null || v.trim().isEmpty())
                throw new ApiError(1001, "MissingParameterException", "مقدار " + key + " فرستاده نشده است");
            return v.trim();
        }

        /** "http://host:port" as the client addressed this server, for absolute links in replies. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + server.port());
        }

        /** The user signed in on this request's X-Auth session, or null. */
        DataStore.Account user() {
            return session == null || session.userId == 0 ? null : store.account(session.userId);
        }

        /** The path's user must be the one signed in on the session (code 1012 otherwise). */
        DataStore.Account requireUser(long uid) {
            DataStore.Account u = user();
            if (u == null || u.id != uid)
                throw new ApiError(1012, "UnauthenticatedException", "نشست شما معتبر نیست. لطفا دوباره وارد شوید");
            return u;
        }

        void readBody() throws IOException {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                body = out.toByteArray();
            }
            String type = header("Content-Type");
            if (type == null || body.length == 0) return;
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    form.put(k, v);
                }
            } else if (lower.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(m.group(1));
            }
        }

        private void parseMultipart(String boundary) {
            // ISO-8859-1 keeps one char per byte, so string offsets are byte offsets.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int pos = text.indexOf(delimiter);
            while (pos >= 0) {
                int partStart = pos + delimiter.length();
                if (text.startsWith("--", partStart)) break;            // closing delimiter
                int headersStart = text.indexOf("\r\n", partStart) + 2;
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                if (headersEnd < 0) break;
                int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
                if (next < 0) break;
                String partHeaders = text.substring(headersStart, headersEnd);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
                if (name.find()) {
                    byte[] content = new byte[next - (headersEnd + 4)];
                    System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                    if (partHeaders.contains("filename=")) files.put(name.group(1), content);
                    else form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }
    }

    // ---- JSON helpers for the API classes ----

    /** Builds a JSON object from key/value pairs; values may be JsonElement, String, Number, Boolean or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, com.google.gson.JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonObject verb(String verb, String message) {
        return obj("success", true, "message", message, "code", 0, "verb", verb);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
