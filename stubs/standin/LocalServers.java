package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app names (not reachable here): one HTTPS server on this machine,
 * port 443, that answers each host name through its own handler. tools/stand-in-hosts.sh points
 * the host names at this machine and makes the key (system properties jdk.net.hosts.file,
 * javax.net.ssl.trustStore and standin.keystore, set by the build for tests and start commands).
 */
public final class LocalServers {
    public static final ApiServer API = new ApiServer();
    public static final ContentsServer CONTENTS = new ContentsServer();
    public static final AppContentsServer APP_CONTENTS = new AppContentsServer();
    public static final WifiServer WIFI = new WifiServer();

    /** A host name whose server is down for now: it answers 503 to every request. */
    public static volatile String down;

    private static HttpsServer server;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    private LocalServers() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HOSTS.put("api.service.example", API);
        HOSTS.put("contents.example", CONTENTS);
        HOSTS.put("images.example", CONTENTS);
        HOSTS.put("app-contents.example", APP_CONTENTS);
        HOSTS.put("wifi-log.example", WIFI);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keyStore.load(in, "stand-in".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "stand-in".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", LocalServers::dispatch);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String name = host == null ? null : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = name == null ? null : HOSTS.get(name);
        try {
            if (handler == null) {
                reply(exchange, 404, "text/plain", "unknown host");
            } else if (name.equals(down)) {
                reply(exchange, 503, "text/plain", "service unavailable");
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
