/*
 * Stand-in for the app's web service (its server can't be had): a small HTTPS server on this
 * machine that answers every call of the app (spec/api.md §4, notes/CONTRACT.md) from its own data
 * file (stubs/server/data.json) and from what the app posted during the run.
 *
 * The app is pointed at it by settings only: stubs/server/hosts maps the app's host names to
 * 127.0.0.1 (-Djdk.net.hosts.file), stubs/server/make-cert.sh makes a certificate for those names
 * and a trust store at build time (-Djavax.net.ssl.trustStore). It listens on port 443.
 *
 * Tests start it with start() (AppTestRunner does) and may use the public static state: the
 * switches maintenance / maintenanceRedirect / broken, the loaded data, the log of requests, and reset().
 * Run alone: main() (see the README).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import sun.misc.Unsafe;

public final class StandInServer {
    /** password of target/standin/server.p12 and truststore.p12 (see make-cert.sh) */
    public static final String STORE_PASSWORD = "standin";

    /** true: the health check answers 503 (the splash shows the maintenance dialog) */
    public static volatile boolean maintenance;
    /** true: every call answers 302 to the maintenance host (MaintenanceException in the app) */
    public static volatile boolean maintenanceRedirect;
    /** the data answered from; reset() reloads it from the data file */
    public static volatile Data data;
    /** every request received since start or reset, oldest first */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    /** path -> status and body answered instead of its route (a failed or broken call), until reset() */
    public static final Map<String, Map.Entry<Integer, String>> broken = new ConcurrentHashMap<>();

    static final ObjectMapper JSON = new ObjectMapper();
    private static HttpsServer server;
    private static final Map<String, Function<Request, Res>> routes = new LinkedHashMap<>();

    private StandInServer() {
    }

    /** starts the server once per JVM: loads the data, binds port 443 (standin.port) */
    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            routes();
            int port = Integer.getInteger("standin.port", 443);
            String store = System.getProperty("standin.keystore", "target/standin/server.p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::handle);
            // one worker: the answers change the data, one at a time
            s.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.out.println("stand-in server: https://127.0.0.1:" + port + " (" + store + ")");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start (is port 443 free, and "
                    + "target/standin/server.p12 made by the build?)", e);
        }
    }

    /** reloads the data file (standin.data), clears the request log and the switches */
    public static synchronized void reset() {
        String file = System.getProperty("standin.data", "stubs/server/data.json");
        try {
            Data d = JSON.readValue(new File(file), Data.class);
            d.index();
            data = d;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        requests.clear();
        broken.clear();
        maintenance = false;
        maintenanceRedirect = false;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void routes() {
        routes.put("/healthcheck_berryscafe.html",
                r -> maintenance ? html(503, "<html><body>メンテナンス中</body></html>")
                        : html(200, "<html><body>OK</body></html>"));
        Accounts.routes(routes);
        Books.routes(routes);
        Voices.routes(routes);
    }

    // ---- HTTP ----

    /** one request as the server received it: path and form parameters (body and query) */
    public static final class Request {
        public final String method, path, cookie;
        /** values "null" are left out, as if absent */
        public final Map<String, List<String>> params;

        Request(String method, String path, String cookie, Map<String, List<String>> params) {
            this.method = method;
            this.path = path;
            this.cookie = cookie;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }

        /** the first value of a parameter, or null */
        public String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** "" when absent */
        String str(String name) {
            String v = get(name);
            return v == null ? "" : v;
        }

        int num(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (RuntimeException e) {
                return otherwise;
            }
        }

        List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.emptyList() : v;
        }

        /** the member whose id and token the request carries, or null */
        Data.Member member(String idParam, String tokenParam) {
            int id = num(idParam, -1);
            String token = get(tokenParam);
            Data.Member m = data.member(id);
            return m != null && token != null && token.equals(m.token) ? m : null;
        }
    }

    static final class Res {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    static Res json(Object value) {
        try {
            Res res = new Res();
            res.type = "application/json; charset=UTF-8";
            res.body = JSON.writeValueAsBytes(value);
            return res;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Res xml(CharSequence body) {
        Res res = new Res();
        res.type = "application/xml; charset=UTF-8";
        res.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    static Res html(int status, String body) {
        Res res = new Res();
        res.status = status;
        res.type = "text/html; charset=UTF-8";
        res.body = body.getBytes(StandardCharsets.UTF_8);
        return res;
    }

    /** a JSON object from key, value pairs, in that order */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** an XML element with escaped text; null gives an empty element */
    static String el(String name, Object text) {
        if (text == null || text.toString().isEmpty()) return "<" + name + "/>";
        String t = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        return "<" + name + ">" + t + "</" + name + ">";
    }

    private static void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, List<String>> params = new LinkedHashMap<>();
            form(query, params);
            form(new String(body, StandardCharsets.UTF_8), params);
            String path = ex.getRequestURI().getPath();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Request r = new Request(ex.getRequestMethod(), path, cookie, params);
            requests.add(r);
            res = answer(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = html(500, "<html><body>" + e + "</body></html>");
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) exactHeader(ex.getResponseHeaders(), h.getKey(), h.getValue());
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        byte[] out = res.body == null ? new byte[0] : res.body;
        ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * A response header with the name's case kept: Headers would send "Set-cookie", and the app
     * reads headerFields["Set-Cookie"], a case-sensitive map on the JVM. Headers.map is reached
     * through Unsafe, because jdk.httpserver does not open the package.
     */
    @SuppressWarnings("unchecked")
    private static void exactHeader(Headers headers, String name, String value) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafe.getObject(headers, offset))
                    .computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Res answer(Request r) {
        if (maintenanceRedirect) {
            Res res = html(302, "");
            res.headers.put("Location", "https://mente.publisher.example/index.html");
            return res;
        }
        Map.Entry<Integer, String> b = broken.get(r.path);
        if (b != null) return html(b.getKey(), b.getValue());
        Function<Request, Res> route = routes.get(r.path);
        if (route == null) {
            for (Map.Entry<String, Function<Request, Res>> e : routes.entrySet()) {
                // prefixes end with "/" or "/n": /V2/bookmark/save/n{bookId}, /img/...
                if ((e.getKey().endsWith("/") || e.getKey().endsWith("/n")) && r.path.startsWith(e.getKey())) {
                    route = e.getValue();
                }
            }
        }
        if (route == null) return html(404, "<html><body>Not Found</body></html>");
        return route.apply(r);
    }

    /** application/x-www-form-urlencoded, UTF-8; repeated keys kept; values "null" left out */
    private static void form(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (v.equals("null")) continue;
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** the bytes of a picture made on the fly (covers, page images, the feeling chart) */
    static Res png(byte[] bytes) {
        Res res = new Res();
        res.type = "image/png";
        res.body = bytes;
        return res;
    }
}
