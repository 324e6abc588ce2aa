package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for every backend the app talks to (the main API, PPDB, BK, CBT, Firebase Auth and the
 * update and content hosts), which live on .example hosts that do not exist here. One HTTP server
 * on 127.0.0.1 answers for all of them: ApiClient.route sends https://host/path to
 * http://127.0.0.1:port/host/path once the system property dalrevia.backend names this server,
 * and the first path segment picks the backend. Each backend keeps its data in Store.
 */
public final class StubServer {
    /** One backend: answers the requests of one host. */
    public interface Host {
        void handle(Exchange exchange) throws Exception;
    }

    /** A failure a backend reports with its HTTP status and its own message. */
    public static final class Failure extends Exception {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Map<String, Host> HOSTS = new LinkedHashMap<>();
    private static HttpServer server;
    private static String base;

    static {
        HOSTS.put("learning.example", new MainApi());
        HOSTS.put("updates.example", new UpdateHost());
        HOSTS.put("ppdb.sekolahkita.example", new PpdbApi());
        HOSTS.put("konseling.lumina.example", new BkApi());
        HOSTS.put("cbt.kelasku.example", new CbtApi());
        HOSTS.put("identitytoolkit.googleapis.com", new FirebaseAuthApi());
        HOSTS.put("securetoken.googleapis.com", new FirebaseAuthApi());
    }

    private StubServer() {
    }

    /** Starts the server once, points the app at it and returns its base URL. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("dalrevia.backend", base);
        return base;
    }

    public static synchronized void register(String host, Host backend) {
        HOSTS.put(host, backend);
    }

    private static void dispatch(HttpExchange http) {
        Exchange exchange = new Exchange(http);
        try {
            Host host = HOSTS.get(exchange.host);
            if (host == null) throw new Failure(404, "Host tidak dikenal: " + exchange.host);
            host.handle(exchange);
        } catch (Failure failure) {
            exchange.fail(failure.status, failure.getMessage());
        } catch (Exception error) {
            exchange.fail(500, "Kesalahan server: " + error);
        } finally {
            http.close();
        }
    }

    /** One request: the original host, the path below it, the query, headers and body. */
    public static final class Exchange {
        public final HttpExchange http;
        public final String host;
        public final String path;
        public final String method;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;

        Exchange(HttpExchange http) {
            this.http = http;
            this.method = http.getRequestMethod();
            String raw = http.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            this.host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            this.path = slash < 0 ? "/" : raw.substring(slash);
            String q = http.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] read;
            try (InputStream in = http.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                read = out.toByteArray();
            } catch (Exception e) {
                read = new byte[0];
            }
            this.body = read;
        }

        public String header(String name) {
            List<String> values = http.getRequestHeaders().get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        /**
         * The cookie session (a row {sid, csrf} of the table) the request's cookie names; when there
         * is none, with create a new one whose cookie goes back in Set-Cookie, else null.
         */
        public JSONObject cookieSession(String cookie, String table, boolean create) throws Exception {
            for (String pair : header("Cookie").split(";\\s*")) {
                JSONObject known = pair.startsWith(cookie + "=") ? Store.find(table, "sid", pair.substring(cookie.length() + 1)) : null;
                if (known != null) return known;
            }
            if (!create) return null;
            JSONObject created = Store.save(table, new JSONObject().put("sid", Store.randomHex(24)).put("csrf", Store.randomHex(16)));
            http.getResponseHeaders().add("Set-Cookie", cookie + "=" + created.getString("sid") + "; Path=/; HttpOnly");
            return created;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JSONObject json() throws Failure {
            String text = text().trim();
            try {
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                throw new Failure(400, "Permintaan tidak valid.");
            }
        }

        public void json(int status, JSONObject value) {
            send(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void fail(int status, String message) {
            send(status, "application/json; charset=utf-8", ("{\"ok\":false,\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] data) {
            try {
                http.getResponseHeaders().set("Content-Type", contentType);
                http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                try (OutputStream out = http.getResponseBody()) {
                    out.write(data);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
