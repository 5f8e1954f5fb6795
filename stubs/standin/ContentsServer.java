package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the offline contents host, https://contents.example, and the image host,
 * https://images.example (see LocalServers). It serves the current offline version, builds the
 * offline zip for the language asked for, and serves the images that the API's data names.
 */
public final class ContentsServer implements HttpHandler {
    /** The offline contents version that offline_version.txt answers. */
    public volatile String version = "1";
    /** Every path asked for, in order. */
    public final java.util.List<String> served = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        if (host.equals("images.example")) {
            // /<language>/img/<type>/<id>/<file>
            String image = path.replaceFirst("^/[^/]+/", "");
            if (LocalServers.API.hasImage(image)) {
                LocalServers.reply(exchange, 200, "image/png", png(image.hashCode()));
            } else {
                LocalServers.reply(exchange, 404, "text/plain", "no such image");
            }
        } else if (path.equals("/offline_version.txt")) {
            LocalServers.reply(exchange, 200, "text/plain", version + "\n");
        } else if (path.matches("/offline-[a-z]{2}\\.zip")) {
            LocalServers.reply(exchange, 200, "application/zip", zip(path.substring(9, 11)));
        } else {
            LocalServers.reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** The offline pages: top.html beside a js folder, in the given language. */
    private byte[] zip(String language) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("top.html"));
            zip.write(("<!DOCTYPE html><html lang=\"" + language + "\"><head><script src=\"js/app.js\"></script></head>"
                    + "<body><h1>Offline guide</h1><p>version " + version + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("js/"));
            zip.putNextEntry(new ZipEntry("js/app.js"));
            zip.write("var offline = true;".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A 1x1 PNG whose colour comes from the seed. */
    static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(new byte[]{0, (byte) (seed >> 16), (byte) (seed >> 8), (byte) seed});
        deflater.finish();
        byte[] data = new byte[64];
        int n = deflater.deflate(data);
        chunk(out, "IDAT", java.util.Arrays.copyOf(data, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
