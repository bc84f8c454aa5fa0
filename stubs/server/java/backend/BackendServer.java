/*
 * Stand-in for the product's HTTP API server, which cannot be had here. A small working
 * replacement on the JDK's com.sun.net.httpserver: it keeps its data (users and their content)
 * in memory, loaded from the JSON files of stubs/server/data at start (each file adds its top-level
 * keys), checks logins and tokens, pages lists
 * as the app asks and stores what the app posts. Endpoints are added as the screens call them.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One request as a handler sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Matcher match;
        public final String body;
        /** The body's bytes as sent (for uploads: the body text is their UTF-8 reading). */
        public byte[] raw = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public JsonObject user;

        Call(String method, String path, String rawQuery, Matcher match, String body) {
            this.method = method;
            this.path = path;
            this.match = match;
            this.body = body;
            parseForm(rawQuery, query);
        }

        /** The body as JSON, or its form fields as a JSON object. */
        public JsonObject json() {
            if (body == null || body.trim().isEmpty()) {
                return new JsonObject();
            }
            String b = body.trim();
            if (b.startsWith("{")) {
                return JsonParser.parseString(b).getAsJsonObject();
            }
            Map<String, String> form = new LinkedHashMap<String, String>();
            parseForm(b, form);
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : form.entrySet()) {
                o.addProperty(e.getKey(), e.getValue());
            }
            return o;
        }

        public String param(String name) {
            String v = query.get(name);
            if (v == null) {
                JsonElement e = json().get(name);
                v = e == null || e.isJsonNull() ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
            }
            return v;
        }

        public int intParam(String name, int def) {
            try {
                String v = param(name);
                return v == null || v.isEmpty() ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** An answer: status and JSON body. */
    public static class Reply {
        public final int status;
        public final String body;
        /** A file's bytes and type, sent instead of the JSON body when set (stored uploads). */
        public byte[] bytes;
        public String contentType = "application/json; charset=utf-8";

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body == null ? "" : body.toString();
        }

        public Reply(int status, byte[] bytes, String contentType) {
            this(status, null);
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final Map<String, JsonObject> tokens = new LinkedHashMap<String, JsonObject>();
    private final List<String> log = new ArrayList<String>();
    private final File dataDir;
    private HttpServer server;
    volatile JsonObject data;

    public BackendServer() {
        this(new File("stubs/server/data"));
    }

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
        reset();
        Endpoints.register(this);
    }

    /** Reloads the data files and forgets every token and request. */
    public synchronized void reset() {
        JsonObject loaded = new JsonObject();
        File[] files = dataDir.listFiles();
        if (files == null) {
            throw new IllegalStateException("no data in " + dataDir.getAbsolutePath());
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".json")) {
                continue;
            }
            try {
                JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                    loaded.add(e.getKey(), e.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + f, e);
            }
        }
        data = loaded;
        tokens.clear();
        log.clear();
    }

    /** Registers a handler for "METHOD" and a path regex below /api/ (e.g. "v1/user/login/"). */
    public void on(String method, String pathRegex, boolean auth, Handler handler) {
        routes.add(new Route(method, "/api/" + pathRegex, auth, handler));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The base address of one API version: "v1", "v2", "v3" or "custom". */
    public String host(String version) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/" + version + "/";
    }

    public JsonObject data() {
        return data;
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public synchronized String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    public synchronized JsonObject userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] raw = readBytes(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        synchronized (this) {
            log.add(method + " " + ex.getRequestURI());
        }
        Reply reply = null;
        try {
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!r.method.equals(method) || !m.matches()) {
                    continue;
                }
                Call call = new Call(method, path, ex.getRequestURI().getRawQuery(), m, body);
                call.raw = raw;
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                call.user = userOf(tokenOf(call));
                if (r.auth && call.user == null) {
                    reply = error(401, "40100", "token invalid");
                } else {
                    reply = r.handler.handle(call);
                }
                break;
            }
            if (reply == null) {
                reply = error(404, "40400", "no such endpoint: " + method + " " + path);
            }
        } catch (Exception e) {
            reply = error(500, "50000", String.valueOf(e));
        }
        if (reply.status >= 400) {
            System.err.println("backend: " + reply.status + " for " + method + " " + ex.getRequestURI() + ": " + reply.body);
        }
        byte[] out = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    /** The token a call carries: an "Authorization: Token x" header, or a token parameter. */
    static String tokenOf(Call call) {
        String auth = call.headers.get("authorization");
        if (auth != null) {
            String[] parts = auth.trim().split("\\s+");
            return parts[parts.length - 1];
        }
        String t = call.query.get("token");
        return t != null ? t : call.headers.get("token");
    }

    public static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** {"code": 0, "detail": detail}: the app's success envelope. */
    public static Reply detail(JsonElement detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.add("detail", detail);
        return new Reply(200, o);
    }

    public static Reply error(int status, String code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("detail", detail);
        return new Reply(status, o);
    }

    /** One page of a list as the app asks for it with page and count: {count, next, results}. */
    public static JsonObject page(Call call, JsonArray all) {
        int count = Math.max(1, call.intParam("count", 10));
        int page = Math.max(1, call.intParam("page", 1));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) {
            results.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.addProperty("next", page * count < all.size() ? String.valueOf(page + 1) : null);
        o.add("results", results);
        return o;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static final Gson GSON = new Gson();
}
