/*
 * Reads an OkHttp response body once and, when isUseCache is set, writes it into the handler's
 * CacheDatabase before handing it on. Coupon detail responses replace all rows of t_coupon,
 * t_coupon_detail and t_contents_detail from one JSON document, and other responses become a
 * single t_api_cache row keyed by requestInfo.getCacheKey(). Network failures and unreadable
 * bodies both reach onError as a JSON array holding the exception message. The status code is
 * stored with cached rows but does not decide between onSuccess and onError.
 */
package app.api;

import android.content.ContentValues;
import android.util.Base64;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optionally caches the response body, then passes it to resultCallback.onSuccess with this
 * callbackStr; a body that cannot be read goes to resultCallback.onError instead.
 */
public class CouponSyncCallback implements Callback {
    public final RequestInfo requestInfo;
	public final ResultCallback resultCallback;
    public final ApiRequestHandler handler;
    public final String callbackStr;
    public final boolean isUseCache;
	public final boolean isCouponDetail;

	public CouponSyncCallback(ApiRequestHandler handler, ResultCallback resultCallback, String callbackStr, boolean isUseCache, boolean isCouponDetail, RequestInfo requestInfo) {
        this.handler = handler;
        this.resultCallback = resultCallback;
        this.callbackStr = callbackStr;
        this.isUseCache = isUseCache;
		this.isCouponDetail = isCouponDetail;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onResponse(Call call, final Response response) {
        // The status code is used only for the t_api_cache row.
        final int statusCode = response.code();
        String body = null;
        try {
            body = response.body().string();
        } catch (final IOException e) {
            // The error is wrapped as a one-element JSON array, e.g. a message "timeout" becomes
            // ["timeout"].
            final JSONArray messageArray = new JSONArray(new ArrayList<String>() {
                {
                    this.add(e.getMessage());
                }
            });
            resultCallback.onError(messageArray.toString(), this.callbackStr);
            return;
        }

        if (isUseCache) {
			if (isCouponDetail) {
				// クーポン関連のテーブルを丸ごと入れ替える
				CacheDatabase cacheDb = handler.cacheDb;
				// The labeled block lets a parse failure skip the deletes, so the old coupon rows
				// remain.
				couponSync: {
					JSONArray couponList;
					JSONObject couponDetailDict;
					JSONObject contentsDetailDict;
					try {
						JSONObject root = new JSONObject(body);
						couponList = root.getJSONArray("coupon_list");
						couponDetailDict = root.getJSONObject("coupon_detail_dict");
						contentsDetailDict = root.getJSONObject("contents_detail_dict");
					} catch (JSONException e) {
						// 解析できなければ既存のデータを残す
						break couponSync;
					}
					// The tables are cleared only after all three top-level keys have parsed.
					cacheDb.database.execSQL("DELETE FROM t_coupon");
					cacheDb.database.execSQL("DELETE FROM t_coupon_detail");
					cacheDb.database.execSQL("DELETE FROM t_contents_detail");
					// A JSONException in any entry ends the inserts there, and the tables keep
					// only the rows written before it.
					try {
						for (int i = 0; i < couponList.length(); i++) {
							JSONObject coupon = couponList.getJSONObject(i);
							// Each coupon's "data" field is Base64 text, decoded into the body
							// stored for that coupon.
							String couponBody = new String(Base64.decode(coupon.getString("data"), Base64.DEFAULT));
							JSONObject conditions = coupon.getJSONObject("conditions");
							String updatedDatetime = conditions.getString("updated_datetime");
							String publishEndDatetime = conditions.getString("publish_end_datetime");
							String formattedUpdated = cacheDb.convertIsoToDatetime(updatedDatetime);
							String formattedPublishEnd = cacheDb.convertIsoToDatetime(publishEndDatetime);
							// 値がない場合はNaNになるのでnullとして保存する
							Double latitude = conditions.optDouble("latitude");
							if (Double.isNaN(latitude.doubleValue())) {
								latitude = null;
							}
							Double longitude = conditions.optDouble("longitude");
							if (Double.isNaN(longitude.doubleValue())) {
								longitude = null;
							}
							Double radius = conditions.optDouble("radius");
							if (Double.isNaN(radius.doubleValue())) {
								radius = null;
							}
							ContentValues values = new ContentValues();
							// getInt throws when coupon_id is missing, which stops the loop
							// through the catch below.
							values.put("coupon_id", Integer.valueOf(conditions.getInt("coupon_id")));
							values.put("contents_name",
									new String(Base64.decode(conditions.optString("contents_name", ""), Base64.DEFAULT)));
							values.put("tag", conditions.optString("tag"));
							values.put("updated_datetime", formattedUpdated);
							values.put("publish_end_datetime", formattedPublishEnd);
							values.put("latitude", latitude);
							values.put("longitude", longitude);
							values.put("radius", radius);
							// Coupons without is_in_the_area are stored as 0.
							values.put("is_in_the_area", Integer.valueOf(conditions.optInt("is_in_the_area", 0)));
							values.put("response_body", couponBody);
							cacheDb.database.insert("t_coupon", null, values);
						}
						// Keys of coupon_detail_dict are coupon ids in string form, stored as
						// integers.
						Iterator<String> couponIds = couponDetailDict.keys();
						while (couponIds.hasNext()) {
							String couponId = couponIds.next();
							String detailBody = new String(Base64.decode(couponDetailDict.getString(couponId), Base64.DEFAULT));
							int parsedCouponId = Integer.parseInt(couponId);
							ContentValues values = new ContentValues();
							values.put("coupon_id", Integer.valueOf(parsedCouponId));
							values.put("response_body", detailBody);
							cacheDb.database.insert("t_coupon_detail", null, values);
						}
						Iterator<String> contentsIds = contentsDetailDict.keys();
						while (contentsIds.hasNext()) {
							String contentsId = contentsIds.next();
							String detailBody = new String(Base64.decode(contentsDetailDict.getString(contentsId), Base64.DEFAULT));
							ContentValues values = new ContentValues();
							// Contents ids are stored as the raw key strings, unlike coupon ids.
							values.put("contents_id", contentsId);
							values.put("response_body", detailBody);
							cacheDb.database.insert("t_contents_detail", null, values);
						}
					} catch (JSONException e) {
					}
				}
			} else {
				// リクエスト単位でレスポンスをキャッシュする
				CacheDatabase cacheDb = handler.cacheDb;
				String requestKey = requestInfo.getCacheKey();
				// Deleting before inserting leaves one row for this key after each call.
				cacheDb.database.execSQL("DELETE FROM t_api_cache WHERE request=?", new String[]{requestKey});
				ContentValues values = new ContentValues();
				values.put("created_datetime", cacheDb.currentDatetime());
				values.put("request", requestKey);
				values.put("response_code", Integer.valueOf(statusCode));
				values.put("response_body", body);
				cacheDb.database.insert("t_api_cache", null, values);
			}
        }
        // onSuccess runs for every readable body, whatever the status code and whether caching
        // succeeded.
        this.resultCallback.onSuccess(body, this.callbackStr);
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Transport failures such as a refused connection are reported in the same array form as
        // body read errors.
        JSONArray messageArray = new JSONArray(new ArrayList<String>() {
            {
                this.add(e.getMessage());
            }
        });
        String message = messageArray.toString();
        resultCallback.onError(message, this.callbackStr);
    }
}
