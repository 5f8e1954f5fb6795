/*
 * Exposes push-notification functions of the Popinfo SDK to the web page under the name given by
 * the class annotation, with one handler per annotated method reached through ApplicanAPI.execute.
 * Each handler first stores its own name in the shared method field so its log lines carry it. It
 * then returns without effect when no WebActivity was given, and otherwise calls the SDK with the
 * stored Context. Only getId answers the page; the other handlers send neither a success nor a
 * fail callback.
 */
package jp.co.seltazo.html5app.applican.api;

import android.content.Context;
import android.util.Log;

import jp.co.seltazo.html5app.PopinfoCallback;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;
import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoUiUtils;

import org.json.JSONObject;

@ApplicanClass("applican.popinfo")
public class APCPopinfo extends ApplicanAPI {
    private final String TAG = "APCPopinfo"; //Log
    /**
     * Because this is a final constant set to true, both log overloads write every call to the
     * info log.
     */
    private final boolean logging = true; //Log
    private final String component = "popinfo"; //Log
    private Context context;
    private WebActivity webActivity;
    /**
     * Holds the name of the handler that ran last and prefixes every log line. It reads
     * "undefined" until the first handler assigns it.
     */
    private String method = "undefined";

    public APCPopinfo(Context context, WebActivity webActivity) {
        super(webActivity);
        this.webActivity = webActivity;
        this.context = context;
    }

    public void log() {
        log("");
    }

    void log(String string) {
        if (!logging) return;
        Log.i(TAG, method + " " + string);
    }

    @ApplicanMethod("getId")
    public void getId_JSMethod(JSONObject methodObj, Integer callbackId) {
        method = "getId";
        if (webActivity == null) return;

        // PopinfoID取得
        String popinfoId = Popinfo.getPopinfoId(context);
        log("popinfoId=" + popinfoId);
        // Passing true escapes the ID and single-quotes it, so the page receives a string; for
        // example, abc is sent as applican._successCallback(id,'abc'). A null ID sends the
        // callback with no argument.
        sendSuccessCallback(callbackId, popinfoId, true);
    }

    @ApplicanMethod("init")
    public void init_JSMethod(JSONObject methodObj, Integer callbackId) {
        method = "init";
        log();
        if (webActivity == null) return;

        // PopinfoSDK初期化
        Popinfo.start(context);

        // プッシュ通知による WebView 画面遷移の制御
        PopinfoCallback.init(webActivity);
    }

    @ApplicanMethod("showPopinfoList")
    public void showPopinfoList_JSMethod(JSONObject methodObj, Integer callbackId) {
        method = "showPopinfoList";
        log();
        if (webActivity == null) return;

        // プッシュ通知メッセージ一覧画面の表示
        PopinfoUiUtils.showPopinfoList(context);
    }

    @ApplicanMethod("showPopinfoSettings")
    public void showPopinfoSettings_JSMethod(JSONObject methodObj, Integer callbackId) {
        method = "showPopinfoSettings";
        log();
        if (webActivity == null) return;

        // プッシュ設定画面の表示
        PopinfoUiUtils.showPopinfoSettings(context);
    }

    @ApplicanMethod("showSegmentSettings")
    public void showSegmentSettings_JSMethod(JSONObject methodObj, Integer callbackId) {
        method = "showSegmentSettings";
        if (webActivity == null) return;

        // セグメント設定画面の表示
        boolean ret = PopinfoUiUtils.showSegmentSettings(context);
        // The result is only logged, and the page gets no callback for it.
        log("ret=" + ret);
    }
}
