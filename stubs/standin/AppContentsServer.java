package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the HTML5 shell's contents server, https://app-contents.example (see LocalServers):
 * /contents answers Mode=Auth (a session for a device whose hash of uuid, time and app key is
 * right), Mode=Info (the current version and zip) and Mode=Download (the contents zip it builds).
 */
public final class AppContentsServer implements HttpHandler {
    /** The app key the app hashes with: SystemController's prefix and R.string.APP_KEY. */
    static final String APP_KEY = "APP_KEY_PREFIX" + "jguidest-example-key";
    /** The contents version that Mode=Info answers. */
    public volatile int version = 1;
    /** While set, a download's connection drops halfway through the zip. */
    public volatile boolean dropDownload;
    /** Every request as "Mode uuid", in order. */
    public final List<String> requests = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String uuid = query.getOrDefault("uuid", "");
        if (!path.equals("/contents")) {
            LocalServers.reply(exchange, 404, "text/plain", "");
            return;
        }
        String mode = query.getOrDefault("Mode", "");
        requests.add(mode + " " + uuid);
        if (mode.equals("Auth")) {
            long ut = Long.parseLong(query.getOrDefault("ut", "0"));
            boolean fresh = Math.abs(System.currentTimeMillis() / 1000 - ut) < 600;
            if (!fresh || !sha256(uuid + ut + APP_KEY).equals(query.get("hash"))) {
                LocalServers.reply(exchange, 403, "text/plain", "");
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(uuid, session);
            LocalServers.reply(exchange, 200, "text/plain", session);
        } else if (!query.getOrDefault("sesid", "").equals(sessions.get(uuid))) {
            LocalServers.reply(exchange, 403, "text/plain", "");
        } else if (mode.equals("Info")) {
            LocalServers.reply(exchange, 200, "application/json",
                    "{\"Version\":\"" + version + "\",\"ZIPFile\":\"web" + version + ".zip\"}");
        } else if (mode.equals("Download") && dropDownload && exchange.getRequestMethod().equals("GET")) {
            byte[] zip = zip();
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip, 0, zip.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        } else if (mode.equals("Download")) {
            LocalServers.reply(exchange, 200, "application/zip",
                    exchange.getRequestMethod().equals("HEAD") ? new byte[0] : zip());
        } else {
            LocalServers.reply(exchange, 400, "text/plain", "");
        }
    }

    /** The contents: two tab pages, their configuration, whitelist and tab images. */
    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("web/"));
            put(zip, "web/index.html", "<!DOCTYPE html><html><body><h1>Guide</h1><p>contents " + version + "</p></body></html>");
            put(zip, "web/news.html", "<!DOCTYPE html><html><body><h1>News</h1></body></html>");
            put(zip, "web/applican-config.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<applican>\n"
                    + "<property name=\"NATIVE_TAB_BAR\">true</property>\n"
                    + "<property name=\"NATIVE_TAB_COUNT\">2</property>\n"
                    + "<property name=\"NATIVE_TAB_URL1\">index.html</property>\n"
                    + "<property name=\"NATIVE_TAB_URL2\">news.html</property>\n"
                    + "<property name=\"NATIVE_TAB_POSITION\">bottom</property>\n"
                    + "<property name=\"NTTRWIFI_LOG_SERVER\">https://wifi-log.example/log</property>\n"
                    + "<property name=\"NTTRWIFI_CHECK_URL\">https://wifi-log.example/check</property>\n"
                    + "<property name=\"NTTRWIFI_AUTH_PAGE\">https://wifi-log.example/auth</property>\n"
                    + "<property name=\"NTTRWIFI_SSID_LIST\">DoSpot,Fukuoka_City_Wi-Fi,JGuide_Free</property>\n"
                    + "<property name=\"NTTRWIFI_SSID_DOSPOT\">DoSpot</property>\n"
                    + "<property name=\"NTTRWIFI_SSID_FUKUOKA_CITY_WIFI\">Fukuoka_City_Wi-Fi</property>\n"
                    + "</applican>\n");
            put(zip, "web/whitelist.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<applican-whitelist>\n"
                    + "<allowed>https://app-host.example/*</allowed>\n"
                    + "<allowed>https://wifi-log.example/*</allowed>\n</applican-whitelist>\n");
            zip.putNextEntry(new ZipEntry("web/tab/"));
            for (int tab = 1; tab <= 2; tab++) {
                zip.putNextEntry(new ZipEntry("web/tab/tab_btn_" + tab + "_off.png"));
                zip.write(ContentsServer.png(0x607D8B));
                zip.putNextEntry(new ZipEntry("web/tab/tab_btn_" + tab + "_on.png"));
                zip.write(ContentsServer.png(0x1565C0));
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
