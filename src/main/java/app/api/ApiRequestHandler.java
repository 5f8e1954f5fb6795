/*
 * Turns a JSON request description into an OkHttp request, then either sends it asynchronously or,
 * when run synchronously, answers it from the local SQLite cache. handleRequest parses url, type,
 * data, headers and contentType, and builds a GET or POST request. It then picks a row of the
 * static routes table by prefix-matching "METHOD:path"; that row's flags and exact route string
 * decide caching and which offline branch runs. Offline coupon uses are queued in
 * t_user_coupon_history, and sendOfflineUseCoupons later replays them one at a time through the
 * asynchronous path, deleting each after success. Every outcome reaches the caller through
 * ResultCallback together with the caller's callbackStr.
 */
package app.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import e.a.util.AppPreferences;
import jp.lordarex.entity.Geolocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestHandler {
    /**
     * Shared CacheDatabase set by the constructor; the offline branches and the coupon queue read
     * and write its database.
     */
    public CacheDatabase cacheDb;
    /**
     * Rows of {route string, isUseCache, isCleanupCacheDbAfter}, read through the RouteItemIndex
     * positions and filled by the static block.
     */
    public static Object[][] routes;
    /**
     * Exact string comparison, unlike the prefix match that chose routeIndex. For example, a
     * request to GET:/api/coupons/12 resolves to the "GET:/api/coupons/" row, so only that literal
     * returns true here.
     */
    public final boolean matchesRoute(int routeIndex, String string) {
        Object[] route = routes[routeIndex];
        String routeString = (String)route[ApiRequestHandler.RouteItemIndex.string];
        return routeString.equals(string);
    }
    /**
     * Results go only through resultCallback. Parse errors report a JSON array of
     * [jsonParamString, message], and a synchronous non-200 status reports an array holding just
     * the status.
     */
    public void handleRequest(boolean isAsync, String jsonParamString, ResultCallback resultCallback) {
        String url = "";
        String type = "";
        String callbackStr = "";

        JSONObject dataObj;
        JSONObject headers;

        // url and type are read before callbackStr, so if either key is missing the error callback
        // gets an empty callbackStr.
        try {
            JSONObject jsonObject = new JSONObject(jsonParamString);
            url = jsonObject.getString("url");
            type = jsonObject.getString("type");

            callbackStr = jsonObject.getString("callbackStr");
            // data may arrive as a JSON string or as an object; both are reparsed into a new
            // JSONObject, and a missing key gives an empty one.
            if (jsonObject.has("data")) {
                Object data = jsonObject.get("data");
                if (data instanceof String) {
                    dataObj = new JSONObject((String)data);
                }
                else {
                    dataObj = new JSONObject(data.toString());
                }
            }
            else {
                dataObj = new JSONObject();
            }
            if (jsonObject.has("headers")) {
                Object headersData = jsonObject.get("headers");
                if (headersData instanceof String) {
                    headers = new JSONObject((String)headersData);
                }
                else {
                    headers = jsonObject.getJSONObject("headers");
                }
            }
            else {
                headers = new JSONObject();
            }
            // contentType is required: it overwrites any Content-Type already in headers, and if
            // it is absent control goes to the JSONException branch.
            headers.put("Content-Type", jsonObject.getString("contentType"));
        }
        catch (JSONException e) {
            ArrayList resultJsonList = new ArrayList();
            resultJsonList.add(jsonParamString);
            resultJsonList.add(e.getMessage());
            JSONArray result = new JSONArray(resultJsonList);
            resultCallback.onError(result.toString(), callbackStr);
            return;
        }
        // Header values are read as strings; a failure on any key aborts with the same error
        // report as a parse failure.
        Map<String, String> headersMap = new HashMap<String, String>();
        Iterator<String> headerIterator = headers.keys();
        while (headerIterator.hasNext()) {
            String key = headerIterator.next();
            String value;
            try {
                value = headers.getString(key);
            }
            catch (JSONException e) {
                ArrayList resultJsonList = new ArrayList();
                resultJsonList.add(jsonParamString);
                resultJsonList.add(e.getMessage());
                JSONArray result = new JSONArray(resultJsonList);
                resultCallback.onError(result.toString(), callbackStr);
                return;
            }
            headersMap.put(key, value);
        }

        // Headers.of expects names and values alternating, so there are two slots per header; a
        // map of two headers yields [name1, value1, name2, value2].
        String[] headersStringArray = new String[headersMap.size() * 2];
        {
            String[] headersArray;
            {
                int i = 0;
                for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        throw new IllegalArgumentException("Headers cannot be null");
                    }
                    // Names and values are trimmed before being handed to Headers.of.
                    String name = entry.getKey().trim();
                    String value = entry.getValue().trim();
                    headersStringArray[i] = name;
                    headersStringArray[i + 1] = value;
                    i += 2;
                }
                headersArray = headersStringArray;
            }

            Request request;
            String content;
            {
                // Only POST and GET are built, and any other type is reported through onError with
                // an "unsupported type" message. POST sends dataObj serialized as the body.
                if (type.equals("POST")) {
                    content = dataObj.toString();
                    RequestBody requestBody = RequestBody.create(MediaType.parse("json"), content);
                    Request.Builder builder1 = new Request.Builder();
                    builder1.url(url);
                    builder1.headers(Headers.of(headersArray));
                    builder1.method(type, requestBody);
                    request = builder1.build();
                }
                else if (type.equals("GET")) {
                    // For GET, each data entry becomes a query parameter, in dataObj's key order.
                    HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
                    Iterator<String> dataIterator = dataObj.keys();
                    while (dataIterator.hasNext()) {
                        String key = dataIterator.next();
                        Object value = null;
                        try {
                            value = dataObj.get(key);
                            // A JSON null, or the text "null", is sent as an empty parameter
                            // value.
                            if (value.toString().equals("null")) {
                                value = "";
                            }
                        }
                        catch (JSONException e) {
                        }
                        builder.addQueryParameter(key, value.toString());
                    }
                    HttpUrl httpUrl = builder.build();

                    URL url_ = null;
                    try {
                        url_ = new URL(httpUrl.toString());
                    }
                    catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }

                    // url now holds the full URL with the data parameters, and this form is what
                    // RequestInfo later receives.
                    url = url_.toString();
                    // cache-busting timestamp parameter; not part of the stored url
                    builder = HttpUrl.get(url).newBuilder();
                    builder.addQueryParameter("_", String.valueOf(System.currentTimeMillis()));
                    Request.Builder builder1 = new Request.Builder();
                    {
                        builder1.url(builder.build());
                        builder1.headers(Headers.of(headersArray));
                        builder1.method(type, null);

                        request = builder1.build();
                    }
                    // GET has no body, so content is empty for RequestInfo.
                    content = "";
                }
                else {
                    ArrayList resultJsonList = new ArrayList();
                    resultJsonList.add(jsonParamString);
                    resultJsonList.add("unsupported type: " + type);
                    resultCallback.onError(new JSONArray(resultJsonList).toString(), callbackStr);
                    return;
                }
            }

            String method = request.method();
            String headersString = request.headers().toString();
            // routeKey uses only the encoded path, so query parameters never affect route
            // selection; a GET to /api/coupons/12?x=1 gives "GET:/api/coupons/12".
            String routeKey = String.format("%s:%s", method, request.url().encodedPath());
            int routeIndex = 0;
            // The first row whose string is a prefix of routeKey wins, so a longer route must come
            // before a shorter one that shares its prefix. When nothing matches, routeIndex ends
            // on the last row.
            for (int i = 0; i < ApiRequestHandler.routes.length; ++i) {
                routeIndex = i;
                Object[] route = ApiRequestHandler.routes[routeIndex];
                String string = (String)route[ApiRequestHandler.RouteItemIndex.string];
                if (routeKey.startsWith(string)) {
                    break;
                }
                if (i == ApiRequestHandler.routes.length - 1) {
                    routeIndex = ApiRequestHandler.routes.length - 1;
                }
            }
            boolean isUseCache;
            boolean isCleanupCacheDbAfter;

            // The chosen row's flags are read by position; isUseCache is handed to the
            // asynchronous callback.
            isUseCache = (boolean)ApiRequestHandler.routes[routeIndex][ApiRequestHandler.RouteItemIndex.isUseCache];
            isCleanupCacheDbAfter = (boolean)ApiRequestHandler.routes[routeIndex][ApiRequestHandler.RouteItemIndex.isCleanupCacheDbAfter];

            boolean isCouponDetail = matchesRoute(routeIndex, "GET:/api/coupon_details");
            // For this route only the headers string given to RequestInfo loses Authorization; the
            // request itself is still sent with that header.
            if (matchesRoute(routeIndex, "GET:/api/switch_top_areas")) {
                // remove Authorization header for this request
                Headers.Builder builder2 = new Headers.Builder();
                builder2.addAll(request.headers());
                builder2.removeAll("Authorization");
                headersString = builder2.build().toString();
            }

            // headersString holds the request's headers as text, stripped of Authorization for
            // switch_top_areas, and content is the POST body or empty.
            RequestInfo requestInfo = new RequestInfo(url, method, headersString, content);

            if (isAsync) {
                // Asynchronous mode sends over the network with a new OkHttpClient for each call.
                // The response is delivered to CouponSyncCallback, which receives this handler,
                // the caller's callback, the route flags and requestInfo.
                Call call = new OkHttpClient().newCall(request);
                CouponSyncCallback callback = new CouponSyncCallback(
                        this,
                        resultCallback,
                        callbackStr,
                        isUseCache,
                        isCouponDetail,
                        requestInfo
                );

                call.enqueue(callback);
            }
            else {
                // Synchronous mode makes no network call; the branches below, tried in this order,
                // answer from local tables instead.
                ApiResponse apiResponse = null;
                // A coupon use is queued instead of sent: a row with the original jsonParamString
                // goes into t_user_coupon_history for sendOfflineUseCoupons to replay, and success
                // is reported at once with an empty body.
                if (matchesRoute(routeIndex, "POST:/api/coupons/use")) {
                    int couponId = -1;
                    try {
                        // A missing or non-integer coupon_id leaves -1, and any negative id is
                        // rejected before anything is stored.
                        couponId = dataObj.getInt("coupon_id");
                    }
                    catch (JSONException e) {

                    }

                    if (couponId < 0) {
                        ArrayList resultJsonList = new ArrayList();
                        resultJsonList.add("coupon_id error.");
                        JSONArray result = new JSONArray(resultJsonList);
                        resultCallback.onError(result.toString(), callbackStr);
                        return;
                    }

                    CacheDatabase cacheDatabase = cacheDb;
                    String createdDate = cacheDatabase.currentDatetime();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("created_datetime", createdDate);
                    contentValues.put("coupon_id", couponId);
                    contentValues.put("param_str", jsonParamString);
                    cacheDatabase.database.insert("t_user_coupon_history", null, contentValues);

                    resultCallback.onSuccess("", callbackStr);
                    return;
                }
                else if (matchesRoute(routeIndex, "GET:/api/coupons/")) {
                    CacheDatabase cacheDatabase = cacheDb;

                    // The coupon id is the last "/" segment of url's path. A non-numeric segment throws
                    // NumberFormatException out of handleRequest.
                    String[] pathComponents = requestInfo.url.split("\\?")[0].split("/");
                    String couponIdOfPath = pathComponents[pathComponents.length - 1];
                    int couponId = Integer.parseInt(couponIdOfPath);

                    Cursor cursor = cacheDatabase.database.rawQuery(
                            "SELECT response_body FROM t_coupon_detail WHERE coupon_id=?",
                            new String[] {String.valueOf(couponId)}
                    );

                    cursor.moveToFirst();
                    String body = "";
                    int status = 500;
                    try {
                        JSONObject jsonObject = null;
                        boolean hasData = (cursor.getCount() > 0);
                        if (hasData) {
                            int columnIndex = cursor.getColumnIndex("response_body");
                            String string = cursor.getString(columnIndex);   // "response_body"
                            jsonObject = new JSONObject(string);
                        }
                        if (jsonObject != null) {
                            body = jsonObject.toString();
                            status = 200;
                        }
                    }
                    catch (JSONException e) {

                    }

                    cursor.close();
                    apiResponse = new ApiResponse(status, body);
                }
                else if (matchesRoute(routeIndex, "GET:/api/coupons")) {
                    // optString gives an empty string for a missing key, which the limit and
                    // offset defaults further down rely on.
                    String limit = dataObj.optString("limit");
                    String couponCount = dataObj.optString("coupon_count");
                    String tag = dataObj.optString("tag");

                    CacheDatabase cacheDatabase = cacheDb;

                    // A location acquired 600000 ms or more ago counts as absent. In that case no
                    // distance is written and the area filter in the second query is switched off.
                    Geolocation geolocation = AppPreferences.getGeolocation();
                    if (geolocation != null) {
                        long diffMsec = System.currentTimeMillis() - geolocation.getAcquiredDatetime().getTime();
                        if (diffMsec >= 600 * 1000) {      // 10 minutes
                            geolocation = null;
                        }
                    }

                    boolean isUseDate = (geolocation != null);
                    // An empty tag selects every tag: the query's (?='1') term is true when the
                    // first parameter is "1".
                    boolean isTagNull = (tag == null || tag.isEmpty());

                    String createdDate = cacheDatabase.currentDatetime();
                    // publish_end_datetime>=? compares text; with values in currentDatetime's
                    // fixed-width format, text order matches time order.
                    Cursor cursor = cacheDatabase.database.rawQuery(
                            "SELECT _id, latitude, longitude FROM t_coupon WHERE ((?='1') OR (tag=?)) AND (publish_end_datetime>=?)",
                            new String[] {isTagNull ? "1" : "0", tag, createdDate}
                    );
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); ++i, cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndex("_id");
                        double couponId = cursor.getDouble(columnIndex);

                        columnIndex = cursor.getColumnIndex("latitude");
                        Double couponLatitude = cursor.getDouble(columnIndex);
                        columnIndex = cursor.getColumnIndex("longitude");
                        Double couponLongitude = cursor.getDouble(columnIndex);
                        Double distance = null;

                        if (geolocation != null) {
                            if (couponLatitude != null && couponLongitude != null) {
                                float[] results = new float[3];
                                // distanceBetween writes the distance in meters to results[0].
                                // With no fresh location, distance stays null and the column is
                                // cleared.
                                Location.distanceBetween(couponLatitude, couponLongitude, geolocation.getLatitude(), geolocation.getLongitude(), results);
                                distance = (double) results[0];
                            }
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("relative_distance", distance);
                        // _id was read as a double, so it is cast back to long to form the WHERE
                        // argument.
                        cacheDatabase.database.update("t_coupon", contentValues, "_id=?", new String[] {String.valueOf((long) couponId)});
                    }
                    cursor.close();

                    // Unlike the first query, the page query also treats the literal text "null"
                    // as no tag.
                    isTagNull = (tag == null || tag.isEmpty() || tag.equals("null"));

                    String updatedDate = cacheDatabase.currentDatetime();
                    // The defaults are up to 1000 rows starting at offset 0. coupon_count is used
                    // as the OFFSET, so limit 20 with coupon_count 40 returns rows 41 to 60.
                    if (limit.isEmpty()) {
                        limit = "1000";
                    }
                    if (couponCount.isEmpty()) {
                        couponCount = "0";
                    }

                    // With isUseDate "0", every row passes the area filter; otherwise a row is
                    // kept when is_in_the_area is 0 or its relative_distance is below radius.
                    Cursor cursor1 = cacheDatabase.database.rawQuery(
                            "SELECT response_body, relative_distance, contents_name FROM t_coupon WHERE ((?='1') OR (tag=?)) AND (publish_end_datetime>=?) AND ((?='0') OR (is_in_the_area=0) OR (relative_distance<radius)) ORDER BY relative_distance, contents_name LIMIT ? OFFSET ?",
                            new String[] { isTagNull ? "1" : "0", tag, updatedDate, isUseDate ? "1" : "0", limit, couponCount }
                    );
                    cursor1.moveToFirst();
                    int status1;
                    JSONArray jsonArray = null;
                    String body1 = "";
                    status1 = 500;
                    try {
                        jsonArray = new JSONArray();
                        int length = cursor1.getCount();
                        // Each row's response_body is parsed and appended, giving a JSON array as
                        // the body; one unparsable row makes the whole response status 500 with an
                        // empty body.
                        for (int i = 0; i < length; ++i) {
                            int columnIndex = cursor1.getColumnIndex("response_body");
                            String string = cursor1.getString(columnIndex);
                            cursor1.moveToNext();
                            JSONObject dataJsonObject = new JSONObject(string);
                            jsonArray.put(dataJsonObject);
                        }
                        body1 = jsonArray.toString();
                        status1 = 200;
                    }
                    catch (JSONException e) {
                    }

                    cursor1.close();
                    apiResponse = new ApiResponse(status1, body1);
                }
                else if (matchesRoute(routeIndex, "GET:/api/contents/")) {
                    CacheDatabase cacheDb = ApiRequestHandler.this.cacheDb;

                    String[] pathComponents = requestInfo.url.split("\\?")[0].split("/");
                    String contentsId = pathComponents[pathComponents.length - 1];

                    Cursor cursor = cacheDb.database.rawQuery(
                            "SELECT response_body FROM t_contents_detail WHERE contents_id=?",
                            new String[] { contentsId }
                    );
                    cursor.moveToFirst();
                    int status = 500;
                    String body = "";
                    try {
                        JSONObject jsonObject = null;
                        boolean hasData = (cursor.getCount() > 0);
                        if (hasData) {
                            int columnIndex = cursor.getColumnIndex("response_body");
                            String string = cursor.getString(columnIndex);
                            jsonObject = new JSONObject(string);
                        }
                        if (jsonObject != null) {
                            body = jsonObject.toString();
                            status = 200;
                        }
                    }
                    catch (JSONException e) {
                    }
                    cursor.close();
                    apiResponse = new ApiResponse(status, body);
                }
                else {
                    int status = 0;
                    String body = "";

                    CacheDatabase cacheDatabase = ApiRequestHandler.this.cacheDb;
                    String cacheKey1 = requestInfo.getCacheKey();

                    Cursor cursor = cacheDatabase.database.rawQuery(
                            "SELECT response_code, response_body FROM t_api_cache WHERE request=?",
                            new String[] {cacheKey1}
                    );
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex("response_code");
                        status = cursor.getInt(columnIndex);
                        columnIndex = cursor.getColumnIndex("response_body");
                        body = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    apiResponse = new ApiResponse(status, body);
                }

                // Any non-200 status, including 0 from a cache miss, is reported as a one-element
                // JSON array such as [500].
                if (apiResponse.status != 200) {
                    ArrayList resultJsonList = new ArrayList();
                    resultJsonList.add(apiResponse.status);
                    JSONArray result = new JSONArray(resultJsonList);
                    resultCallback.onError(result.toString(), callbackStr);
                }
                else {
                    resultCallback.onSuccess(apiResponse.body, callbackStr);
                }
            }
        }
    }
    /**
     * Drains t_user_coupon_history oldest first: it replays one stored request, deletes that row
     * after success and calls itself again. The chain ends with callback.onSuccess("", "") once
     * the table is empty, or stops at the first error.
     */
    public void sendOfflineUseCoupons(ResultCallback callback) {
        ApiRequestHandler handler = this;
        Cursor cursor = this.cacheDb.database.rawQuery(
                "SELECT _id, param_str FROM t_user_coupon_history ORDER BY created_datetime",
                null
        );
        cursor.moveToFirst();

        // Only the first row of the ordered result is used; the rest wait for later recursive
        // calls.
        Integer queuedId = null;
        String queuedParams = null;
        boolean hasData = (cursor.getCount() > 0);
        if (hasData) {
            int columnIndex = cursor.getColumnIndex("_id");
            int _id = cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex("param_str");
            String paramStr = cursor.getString(columnIndex);

            queuedId = _id;
            queuedParams = paramStr;
        }
        cursor.close();
        Object[] result = new Object[] {queuedId, queuedParams};

        if (result[0] == null) {
            // end for use coupon
            callback.onSuccess("", "");
            return;
        }

        int historyId = (int)result[0];

        // The replay is asynchronous, so the stored coupon-use request goes to the network rather
        // than back into the synchronous branch that queued it.
        this.handleRequest(true, (String)result[1], new ResultCallback() {
            @Override
            public void onSuccess(String result, String callbackStr) {
                // The row is deleted only after success, so a failed replay leaves it queued for a
                // later call.
                cacheDb.database.execSQL(
                        "DELETE FROM t_user_coupon_history WHERE _id=?",
                        new Integer[] { historyId }
                );

                handler.sendOfflineUseCoupons(callback);
            }

            @Override
            public void onError(String message, String callbackStr) {
                ArrayList resultJsonList = new ArrayList();
                resultJsonList.add("sendOfflineUseCoupons error");
                JSONArray result = new JSONArray(resultJsonList);
                callback.onError(result.toString(), callbackStr);
            }
        });
    }

    /**
     * Positions of the three values within each routes row.
     */
    private static class RouteItemIndex {
        public static final int string = 0;
        public static final int isUseCache = 1;
        public static final int isCleanupCacheDbAfter = 2;
    }

    static {
        // Order matters for prefix matching: "GET:/api/informations/unread" must come before
        // "GET:/api/informations/", and "GET:/api/coupons/" before "GET:/api/coupons". The last
        // row is also the fallback for keys that match nothing.
        ApiRequestHandler.routes = new Object[][] {
                {"POST:/api/init", false, false, },

                {"GET:/api/permissions", false, false, },  // NoCache

                {"POST:/api/permissions", false, false, },   // NoCache

                {"POST:/api/geolocations", false, false, },
                {"GET:/api/switch_top_areas", true, false, },
                {"POST:/api/operations", false, false, },

                {"POST:/api/register", false, false, },
                {"POST:/api/login", false, false, },
                {"POST:/api/social_login/google", false, false, },
                {"POST:/api/logout", false, false, },
                {"POST:/api/token", false, false, },
                {"GET:/api/properties", false, false, },
                {"POST:/api/properties", false, false, },
                {"POST:/api/withdraw", false, false, },

                {"GET:/api/informations/unread", true, false},
                {"GET:/api/informations/", true, false },
                {"GET:/api/informations", true, false },
                {"GET:/api/contents/", true, false },
                {"GET:/api/contents", true, false },
                {"GET:/api/recommend_contents", true, false },
                {"POST:/api/contents_list", true, false },
                {"GET:/api/area_contents/", true, false },
                {"GET:/api/movie/list", true, false },
                {"GET:/api/coupons/", true, true },
                {"GET:/api/coupons", true, true },
                {"POST:/api/coupons/use", true, true },
                {"POST:/api/favorite/add", false, false },
                {"POST:/api/favorite/remove", false, false },
                {"GET:/api/favorite/coupons", true, false },

                {"GET:/api/coupon_details", true, true },
                {"GET:/healthcheck", false, false },
        };
    }

    public static ApiRequestHandler instance;

    /**
     * Binds to the shared CacheDatabase, which opens the database if no instance exists yet.
     */
    public ApiRequestHandler() {
        this.cacheDb = CacheDatabase.getInstance();
    }
}
