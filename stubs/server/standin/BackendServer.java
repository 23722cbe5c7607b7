/*
 * Stand-in for the app's backend (https://<domain>.mlpplus.learnhub.example/api/{v1,v2,v3,custom}/): a small
 * working replacement that runs in the test JVM. An HTTPS server on 127.0.0.1:443 (the host names map there
 * through the hosts file of the test JVM), an in-memory Store seeded from seed.json, and one handler per
 * endpoint the app calls. Every reply is computed from the store and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    /** One endpoint: method, API version and a path pattern below /api/{version}/. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String version;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, String version, String path, boolean open, Handler handler) {
            this.method = method;
            this.version = version;
            this.path = Pattern.compile(path);
            this.open = open;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<Route>();
    private static HttpsServer server;
    private static Store store;

    private BackendServer() {
    }

    /** Starts the server once per JVM and gives it a freshly seeded store. */
    public static synchronized Store start() throws Exception {
        if (server == null) {
            SessionApi.register();
            HomeApi.register();
            TaskApi.register();
            StudyApi.register();
            ExamApi.register();
            NewsApi.register();
            RecommendApi.register();
            MobileTaskApi.register();
            CreateApi.register();
            AdminRecordApi.register();
            SurveyRecordApi.register();
            DashboardApi.register();
            MemberApi.register();
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
            server.start();
        }
        store = Store.seeded();
        return store;
    }

    public static synchronized Store store() {
        return store;
    }

    /** Registers an endpoint that needs a valid token. */
    static void route(String method, String version, String path, Handler handler) {
        ROUTES.add(new Route(method, version, path, false, handler));
    }

    /** Registers an endpoint that is called without a token (log in, password recovery). */
    static void openRoute(String method, String version, String path, Handler handler) {
        ROUTES.add(new Route(method, version, path, true, handler));
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(System.getProperty("test.server.keystore"));
        try {
            keyStore.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, "changeit".toCharArray());
        // Robolectric puts Conscrypt first among the providers; a JDK TLS engine then fails the handshake.
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static final Pattern API = Pattern.compile("/api/(v1|v2|v3|custom)/(.*)");

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server error: " + e);
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Reply answer(HttpExchange exchange) throws Exception {
        Matcher api = API.matcher(exchange.getRequestURI().getPath());
        String version;
        String path;
        if (api.matches()) {
            version = api.group(1);
            path = api.group(2);
        } else {
            // other hosts the app calls (e.g. the scan service) route by host name
            String host = exchange.getRequestHeaders().getFirst("Host");
            version = host == null ? "" : host.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getPath().substring(1);
        }
        String method = exchange.getRequestMethod();
        Request request = new Request(method, version, path,
                query(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Store current = store();
        synchronized (current) {
            request.store = current;
            if (auth != null && auth.startsWith("Token ")) {
                request.user = current.userForToken(auth.substring("Token ".length()).trim());
            }
            for (Route route : ROUTES) {
                Matcher m = route.path.matcher(request.path);
                if (route.method.equals(method) && route.version.equals(request.version) && m.matches()) {
                    if (!route.open && request.user == null) {
                        current.calls.add(method + " " + request.version + " " + request.path + " 401");
                        return Reply.error(401, "Invalid token.");
                    }
                    request.match = m;
                    Reply reply = route.handler.handle(request);
                    current.calls.add(method + " " + request.version + " " + request.path + " " + reply.status);
                    return reply;
                }
            }
        }
        return Reply.error(404, "not found");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // a key given more than once (status=1&status=2) holds its values joined by ","
            map.merge(key, value, (a, b) -> a + "," + b);
        }
        return map;
    }

    /** A request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String version;
        public final String path;
        public final Map<String, String> query;
        public final String rawBody;
        public Store store;
        public JSONObject user;
        Matcher match;

        Request(String method, String version, String path, Map<String, String> query, String rawBody) {
            this.method = method;
            this.version = version;
            this.path = path;
            this.query = query;
            this.rawBody = rawBody;
        }

        public String group(int i) {
            return match.group(i);
        }

        /**
         * One page of rows as the app's lists read it: {count, next, previous, results}. The page size
         * is the query's count (default 10), the page its page (default 1); next is the full address of
         * the following page, or null on the last.
         */
        public JSONObject page(JSONArray rows) throws Exception {
            int count = query.containsKey("count") && !query.get("count").isEmpty() ? Integer.parseInt(query.get("count")) : 10;
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * count; i < Math.min(rows.length(), page * count); i++) {
                results.put(rows.get(i));
            }
            JSONObject out = new JSONObject().put("count", rows.length()).put("results", results);
            if (page * count < rows.length()) {
                Map<String, String> next = new LinkedHashMap<String, String>(query);
                next.put("page", String.valueOf(page + 1));
                StringBuilder url = new StringBuilder("https://" + store.company.getString("domain")
                        + ".mlpplus.learnhub.example/api/" + version + "/" + path + "?");
                for (Map.Entry<String, String> e : next.entrySet()) {
                    url.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(java.net.URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
                }
                out.put("next", url.substring(0, url.length() - 1));
            } else {
                out.put("next", JSONObject.NULL);
            }
            return out;
        }

        public JSONObject body() throws JSONException {
            String text = rawBody.trim();
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        }

        public JSONArray bodyArray() throws JSONException {
            String text = rawBody.trim();
            return text.startsWith("[") ? new JSONArray(text) : new JSONArray();
        }
    }

    /** A reply: status and JSON (or text) body. */
    public static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply ok(JSONObject json) {
            return new Reply(200, json.toString(), "application/json; charset=UTF-8");
        }

        public static Reply created(JSONObject json) {
            return new Reply(201, json.toString(), "application/json; charset=UTF-8");
        }

        /** The app reads {"code": 0, "detail": …} from most endpoints. */
        public static Reply code(int code, Object detail) throws JSONException {
            return ok(new JSONObject().put("code", code).put("detail", detail));
        }

        public static Reply error(int status, String detail) {
            return new Reply(status, "{\"detail\":" + JSONObject.quote(detail) + "}",
                    "application/json; charset=UTF-8");
        }
    }
}
