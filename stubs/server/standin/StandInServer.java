// Stand-in server: one HTTP server on 127.0.0.1 that stands in for every remote service the program talks to
// (the app API, the sign-in networks, directions, bradeto map data, garbero, pelleren). Each service is a part
// under its own path prefix, with in-memory state seeded from the data files beside it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final HttpServer http;
    private final Map<Class<?>, Object> parts = new java.util.concurrent.ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server with every part on the given port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        // parts: each registers its contexts under its prefix (see pointProperties)
        new TelleniaApi(server, new Networks(server));
        new PellerenApi(server);
        new BradetoApi(server);
        new GarberoApi(server);
        server.http.start();
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the program's server settings (system properties) at this server. */
    public void pointProperties() {
        System.setProperty("tellenia.api", base() + "/api/");
        System.setProperty("facebook.url", base() + "/facebook/");
        System.setProperty("foursquare.url", base() + "/foursquare/");
        System.setProperty("twitter.url", base() + "/twitter/");
        System.setProperty("friendswhere.url", base() + "/friendswhere/");
        System.setProperty("directions.url", base() + "/directions/");
        System.setProperty("bradeto.host", base() + "/bradeto");
        System.setProperty("garbero.url", base() + "/garbero/");
        System.setProperty("pelleren.url", base() + "/pelleren/");
    }

    public void context(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Keeps a part so that tests can read its state with part(Type.class). */
    public void keep(Object part) {
        parts.put(part.getClass(), part);
    }

    public <T> T part(Class<T> type) {
        return type.cast(parts.get(type));
    }

    public void stop() {
        http.stop(0);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Query parameters, then url-encoded form fields of the body. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    public static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A data file of the stand-in, from the class path (stubs/server). */
    public static String data(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data/" + name)) {
            if (in == null) throw new IOException("no data file " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the server alone with every part until the process is stopped; the port is the first argument. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on " + server.base() + " (app API at " + server.base() + "/api/); Ctrl-C stops it");
    }
}
