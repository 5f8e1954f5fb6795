package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server, https://api.service.example (see LocalServers): issues and
 * checks jwts, keeps the push tokens and coupon uses it is sent, and answers the coupon and
 * contents calls from its own data.
 */
public final class ApiServer implements HttpHandler {
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** Push token per user uuid, as sent to api/token. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Coupon uses as sent to api/coupons/use: {uuid, coupon_id}. */
    public final List<JsonObject> couponUses = new ArrayList<>();
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = new ArrayList<>();
    private final Set<String> migratedPopinfoIds = new HashSet<>();
    private final Set<String> migratedUsers = new HashSet<>();
    private final Map<String, String> googleUsers = new HashMap<>();
    private final Map<Integer, JsonObject> coupons = new LinkedHashMap<>();
    private final Map<String, JsonObject> contents = new LinkedHashMap<>();
    private final JsonArray informations = new JsonArray();

    ApiServer() {
        addContents("10", "Tokyo Station", "station.png");
        addContents("11", "Ueno Park", "park.png");
        addCoupon(1, "food", "10", 35.6812, 139.7671, 500.0, true, "2099-12-31T00:00:00.000Z");
        addCoupon(2, "culture", "11", 35.7156, 139.7745, 300.0, true, "2099-12-31T00:00:00.000Z");
        addCoupon(3, "food", "11", null, null, null, false, "2099-12-31T00:00:00.000Z");
        addCoupon(4, "food", "10", null, null, null, false, "2000-01-01T00:00:00.000Z");
        JsonObject notice = new JsonObject();
        notice.addProperty("id", 1);
        notice.addProperty("title", "Coupons for the spring season");
        informations.add(notice);
    }

    private void addContents(String id, String title, String image) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("title", title);
        JsonArray images = new JsonArray();
        images.add(image);
        c.add("images", images);
        contents.put(id, c);
    }

    private void addCoupon(int id, String tag, String contentsId, Double lat, Double lon, Double radius,
                           boolean inArea, String publishEnd) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("tag", tag);
        c.addProperty("contents_id", contentsId);
        c.addProperty("contents_name", contents.get(contentsId).get("title").getAsString());
        c.addProperty("title", "Coupon " + id);
        c.addProperty("thumbnail_image", "thumb" + id + ".png");
        c.addProperty("image", "coupon" + id + ".png");
        c.addProperty("publish_end_datetime", publishEnd);
        c.addProperty("is_in_the_area", inArea ? 1 : 0);
        if (lat != null) {
            c.addProperty("latitude", lat);
            c.addProperty("longitude", lon);
            c.addProperty("radius", radius);
        }
        coupons.put(id, c);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String call = method + " " + path;
        requests.add(call);
        String user = userOf(exchange);
        JsonObject body = method.equals("POST") ? parse(LocalServers.body(exchange)) : new JsonObject();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (call.equals("POST /api/init_for_migration")) {
            String old = string(body, "old_popinfo_id");
            JsonObject auth = issue(UUID.randomUUID().toString());
            // Each earlier user moves over once.
            auth.addProperty("is_migration", !old.isEmpty() && migratedPopinfoIds.add(old));
            json(exchange, 200, auth);
        } else if (call.equals("POST /api/social_login/google")) {
            String idToken = string(body, "id_token");
            if (idToken.isEmpty()) {
                json(exchange, 400, error("id_token is required"));
                return;
            }
            json(exchange, 200, issue(googleUsers.computeIfAbsent(idToken, t -> UUID.randomUUID().toString())));
        } else if (call.equals("GET /api/informations")) {
            json(exchange, 200, informations);
        } else if (call.startsWith("GET /api/coupons") || call.startsWith("GET /api/contents/")
                || call.equals("GET /api/coupon_details")) {
            answerData(exchange, path, query);
        } else if (user == null) {
            json(exchange, 401, error("invalid token"));
        } else if (call.equals("POST /api/toretans/migration")) {
            migratedUsers.add(user);
            json(exchange, 200, new JsonObject());
        } else if (call.equals("POST /api/token")) {
            tokens.put(user, string(body, "token"));
            LocalServers.reply(exchange, 200, "application/json", "");
        } else if (call.equals("POST /api/coupons/use")) {
            JsonElement id = body.get("coupon_id");
            if (id == null || !coupons.containsKey(id.getAsInt())) {
                json(exchange, 404, error("no such coupon"));
                return;
            }
            JsonObject use = new JsonObject();
            use.addProperty("uuid", user);
            use.addProperty("coupon_id", id.getAsInt());
            couponUses.add(use);
            json(exchange, 200, use);
        } else {
            json(exchange, 404, error("not found: " + call));
        }
    }

    private void answerData(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/api/coupon_details")) {
            json(exchange, 200, details());
        } else if (path.startsWith("/api/contents/")) {
            JsonObject c = contents.get(parts[parts.length - 1]);
            json(exchange, c == null ? 404 : 200, c == null ? error("no such contents") : c);
        } else if (parts.length == 4) {
            JsonObject c = parts[3].matches("\\d+") ? coupons.get(Integer.parseInt(parts[3])) : null;
            json(exchange, c == null ? 404 : 200, c == null ? error("no such coupon") : detail(c));
        } else {
            String tag = query.getOrDefault("tag", "");
            int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
            int offset = Integer.parseInt(query.getOrDefault("coupon_count", "0"));
            JsonArray list = new JsonArray();
            for (JsonObject c : coupons.values()) {
                if ((tag.isEmpty() || tag.equals(c.get("tag").getAsString())) && current(c)) {
                    list.add(c);
                }
            }
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
                page.add(list.get(i));
            }
            json(exchange, 200, page);
        }
    }

    /** The whole coupon and contents data for the app's offline tables, each body base64. */
    private JsonObject details() {
        JsonArray couponList = new JsonArray();
        JsonObject couponDetails = new JsonObject();
        for (JsonObject c : coupons.values()) {
            JsonObject conditions = new JsonObject();
            for (String key : new String[]{"tag", "latitude", "longitude", "radius", "is_in_the_area",
                    "publish_end_datetime"}) {
                if (c.has(key)) {
                    conditions.add(key, c.get(key));
                }
            }
            conditions.addProperty("coupon_id", c.get("id").getAsInt());
            conditions.addProperty("contents_name", base64(c.get("contents_name").getAsString()));
            conditions.addProperty("updated_datetime", "2024-04-01T00:00:00.000Z");
            JsonObject entry = new JsonObject();
            entry.addProperty("data", base64(c.toString()));
            entry.add("conditions", conditions);
            couponList.add(entry);
            couponDetails.addProperty(c.get("id").getAsString(), base64(detail(c).toString()));
        }
        JsonObject contentsDetails = new JsonObject();
        contents.forEach((id, c) -> contentsDetails.addProperty(id, base64(c.toString())));
        JsonObject root = new JsonObject();
        root.add("coupon_list", couponList);
        root.add("coupon_detail_dict", couponDetails);
        root.add("contents_detail_dict", contentsDetails);
        return root;
    }

    private JsonObject detail(JsonObject coupon) {
        JsonObject d = coupon.deepCopy();
        d.addProperty("description", "Show this screen at " + coupon.get("contents_name").getAsString() + ".");
        return d;
    }

    /** Whether images.example serves this path: an image that the coupon or contents data names. */
    public synchronized boolean hasImage(String path) {
        for (JsonObject c : coupons.values()) {
            String dir = "img/coupon/" + c.get("id").getAsString() + "/";
            if (path.equals(dir + c.get("thumbnail_image").getAsString()) || path.equals(dir + c.get("image").getAsString())) {
                return true;
            }
        }
        for (JsonObject c : contents.values()) {
            for (JsonElement image : c.getAsJsonArray("images")) {
                if (path.equals("img/contents/" + c.get("id").getAsString() + "/" + image.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean current(JsonObject coupon) {
        return Instant.parse(coupon.get("publish_end_datetime").getAsString()).isAfter(Instant.now());
    }

    private JsonObject issue(String uuid) {
        String header = base64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = base64url("{\"sub\":\"" + uuid + "\"}");
        JsonObject auth = new JsonObject();
        auth.addProperty("jwt", header + "." + payload + "." + sign(header + "." + payload));
        auth.addProperty("uuid", uuid);
        return auth;
    }

    /** The uuid of a request's valid "bearer" jwt, or null. */
    private String userOf(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        JsonObject payload = parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return string(payload, "sub");
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
        LocalServers.reply(exchange, code, "application/json", body.toString());
    }
}
