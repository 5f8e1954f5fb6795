/*
 * Handles only the trackEventDeepLink call, passing the activity to AppsFlyerLib.sendDeepLinkData
 * and then reporting success to the page; any other method name does nothing and sends no
 * callback.
 */
package jp.co.seltazo.html5app.applican.api;

import com.appsflyer.AppsFlyerLib;

import jp.co.seltazo.html5app.WebActivity;

import org.json.JSONObject;

public class AppsFlyer {
    public static final void exec(WebActivity webA , String method, JSONObject parms, int callbackId) {
        // trackEventDeepLink
        if ("trackEventDeepLink".equals(method)) {
            AppsFlyerLib.getInstance().sendDeepLinkData(webA);
            webA.sendResponse("javascript:applican._successCallback(" + callbackId + ");");
        }
    }
}
