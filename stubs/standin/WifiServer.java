package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Wi-Fi hotspot's servers, https://wifi-log.example (see LocalServers): /log keeps
 * the connection-log rows it is posted (a JSON array of rows, each with an id) and answers "OK";
 * /auth signs this device in to the hotspot named by ssid; /check, the connectivity check, answers
 * 200 with a body once signed in and 511 before.
 */
public final class WifiServer implements HttpHandler {
    /** Every log row posted, in order. */
    public final List<String> rows = new ArrayList<>();
    private final Set<String> signedIn = new HashSet<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/log") && exchange.getRequestMethod().equals("POST")) {
            JsonArray posted;
            try {
                JsonElement body = new JsonParser().parse(LocalServers.body(exchange));
                posted = body.getAsJsonArray();
                for (JsonElement row : posted) {
                    if (!row.getAsJsonObject().has("id")) {
                        throw new IllegalStateException("a row without id");
                    }
                }
            } catch (RuntimeException e) {
                LocalServers.reply(exchange, 400, "text/plain", "NG");
                return;
            }
            posted.forEach(row -> rows.add(row.toString()));
            LocalServers.reply(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/auth")) {
            signedIn.add(query.getOrDefault("ssid", ""));
            LocalServers.reply(exchange, 200, "text/html", "<html><body>Connected</body></html>");
        } else if (path.equals("/check")) {
            if (signedIn.isEmpty()) {
                LocalServers.reply(exchange, 511, "text/plain", "");
            } else {
                LocalServers.reply(exchange, 200, "text/plain", "online");
            }
        } else {
            LocalServers.reply(exchange, 404, "text/plain", "");
        }
    }
}
