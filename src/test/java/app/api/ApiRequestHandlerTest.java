/*
 * Drives the page's API bridge through a started WebShell: each test sends requests the way the
 * page does, reads the JavaScript answer the page was sent, and checks the cache database tables
 * and what LocalServers received. After WebViewFragmentTest.setOnline(false), answers come from
 * the cache or are built from the coupon tables. Coupon uses made offline wait in
 * t_user_coupon_history until sendOfflineUseCoupons replays them online.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.ui.WebViewFragmentTest;
import e.a.util.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.lordarex.WebShell;
import jp.lordarex.entity.Geolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.lordarex.AppTestRunner;

import standin.LocalServers;

/**
 * The page's API calls through JSI.requestApi, online and from the cache offline.
 */
@RunWith(AppTestRunner.class)
public class ApiRequestHandlerTest {
    /**
     * Set by each test's start before call runs, since call reads its fragment, JSI and last URL.
     */
    WebShell shell;

    /** Sends one request as the page does and returns the JS the page got back. */
    String call(String type, String path, String data) {
        // Loading a blank page first replaces the previous answer as the last URL, so the wait
        // below only ends on this request's own onApi call.
        shell.fragment.webView.loadUrl("about:blank");
        // Built as the page's JSON: callbackStr names the page function that receives the answer,
        // data is spliced in raw so it must itself be valid JSON, and the bearer header carries
        // whatever jwt is stored.
        shell.jsi.requestApi("{\"url\":\"https://api.service.example" + path + "\",\"type\":\"" + type
                + "\",\"callbackStr\":\"onApi\",\"contentType\":\"application/json\",\"data\":" + data
                + ",\"headers\":{\"Authorization\":\"bearer " + AppPreferences.getString("jwt") + "\"}}");
        WebShell.await(() -> shell.lastUrl().startsWith("javascript:onApi("));
        return shell.lastUrl();
    }

    /** The ids of a list answer. */
    List<Integer> ids(String js) {
        assertTrue(js, js.startsWith("javascript:onApi('OK', '"));
        // Strips the 24-character prefix javascript:onApi('OK', ' and the trailing two characters
        // ') and turns the escaped quotes back into plain ones before parsing the list.
        JsonArray list = new JsonParser().parse(js.substring(24, js.length() - 2).replace("\\\"", "\"")).getAsJsonArray();
        List<Integer> ids = new ArrayList<>();
        list.forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsInt()));
        return ids;
    }

    int rows(String sql) {
        try (Cursor c = CacheDatabase.getInstance().database.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /**
     * Stores the fix as JSON under lastLocation, stamped with the current time so it counts as
     * fresh.
     */
    void fixAt(double latitude, double longitude) {
        Geolocation fix = new Geolocation();
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAcquiredDatetime(new Date());
        AppPreferences.putString("lastLocation", new Gson().toJson(fix));
    }

    @Test
    public void onlineAnswerIsPassedOnAndCached() {
        shell = WebShell.start();
        String js = call("GET", "/api/informations", "{}");
        assertTrue(js, js.startsWith("javascript:onApi('OK', '[{\\\"id\\\":1,"));
        // The trailing % lets the stored request key carry anything after the URL; one row means
        // the answer was cached once.
        assertEquals(1, rows("SELECT * FROM t_api_cache WHERE request LIKE 'GET https://api.service.example/api/informations%'"));

        WebViewFragmentTest.setOnline(false);
        assertEquals(js, call("GET", "/api/informations", "{}"));
        // Offline, a cached path answers the same JS as it did online, while a path never fetched
        // answers ERROR with code 0.
        assertEquals("javascript:onApi('ERROR', '[0]')", call("GET", "/api/recommend_contents", "{}"));
    }

    @Test
    public void couponDetailsRefillTheOfflineTables() {
        shell = WebShell.start();
        call("GET", "/api/coupon_details", "{}");
        assertEquals(4, rows("SELECT * FROM t_coupon"));
        assertEquals(4, rows("SELECT * FROM t_coupon_detail"));
        assertEquals(2, rows("SELECT * FROM t_contents_detail"));
        // coupon_details fills its own tables and leaves the general API cache empty.
        assertEquals(0, rows("SELECT * FROM t_api_cache"));
    }

    @Test
    public void offlineCouponListFiltersByTagDateAreaAndPage() {
        shell = WebShell.start();
        call("GET", "/api/coupon_details", "{}");
        WebViewFragmentTest.setOnline(false);
        // Without a fix the area is not asked; the expired coupon 4 never shows.
        assertEquals(List.of(1, 3), ids(call("GET", "/api/coupons", "{\"tag\":\"food\"}")));
        assertEquals(List.of(1, 2, 3), ids(call("GET", "/api/coupons", "{\"tag\":null}")));
        // With coupon_count 1 the first of the list 1, 2, 3 is skipped and limit 1 keeps one,
        // giving 2.
        assertEquals(List.of(2), ids(call("GET", "/api/coupons", "{\"limit\":1,\"coupon_count\":1}")));
        // Near coupon 1 it is in its area and comes first; far from it, it is not in its area.
        fixAt(35.6813, 139.7672);
        assertEquals(List.of(1, 3), ids(call("GET", "/api/coupons", "{\"tag\":\"food\"}")));
        fixAt(34.6937, 135.5023);
        assertEquals(List.of(3), ids(call("GET", "/api/coupons", "{\"tag\":\"food\"}")));
    }

    @Test
    public void offlineDetailsComeFromTheirTables() {
        shell = WebShell.start();
        call("GET", "/api/coupon_details", "{}");
        WebViewFragmentTest.setOnline(false);
        assertTrue(call("GET", "/api/coupons/2", "{\"lang\":\"ja\"}").contains("Show this screen at Ueno Park."));
        // An id that is not in t_coupon answers ERROR with code 500.
        assertEquals("javascript:onApi('ERROR', '[500]')", call("GET", "/api/coupons/9", "{}"));
        assertTrue(call("GET", "/api/contents/11", "{}").contains("Ueno Park"));
    }

    @Test
    public void offlineCouponUseIsQueuedAndReplayedOnline() {
        WebShell.jwt();
        shell = WebShell.start();
        WebViewFragmentTest.setOnline(false);
        assertEquals("javascript:onApi('OK', '')", call("POST", "/api/coupons/use", "{\"coupon_id\":2}"));
        assertTrue(call("POST", "/api/coupons/use", "{}").startsWith("javascript:onApi('ERROR', '[\\\"coupon_id error"));
        // Only the use that named a coupon_id was queued.
        assertEquals(1, rows("SELECT * FROM t_user_coupon_history"));

        WebViewFragmentTest.setOnline(true);
        List<String> done = new ArrayList<>();
        // The callback records either outcome, so the wait below ends on whichever comes.
        ApiRequestHandler.instance.sendOfflineUseCoupons(new ResultCallback() {
            public void onSuccess(String result, String callbackStr) {
                done.add("ok");
            }

            public void onError(String message, String callbackStr) {
                done.add(message);
            }
        });
        WebShell.await(() -> !done.isEmpty());
        assertEquals(List.of("ok"), done);
        assertEquals(0, rows("SELECT * FROM t_user_coupon_history"));
        // The server saw coupon 2 used under this device's stored uuid.
        assertTrue(LocalServers.API.couponUses.stream().anyMatch(u ->
                u.get("coupon_id").getAsInt() == 2 && u.get("uuid").getAsString().equals(AppPreferences.getString("uuid"))));
    }

    @Test
    public void unsupportedTypeAnswersAnError() {
        shell = WebShell.start();
        assertTrue(call("DELETE", "/api/favorite/remove", "{}").contains("unsupported type: DELETE"));
    }
}
