package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AppsFlyer 4.x SDK (an ad-attribution service, not rebuilt here): keeps what
 * the app sets and reports, and sends nothing anywhere.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public boolean collectImei;
    public boolean collectAndroidId;
    public String imei;
    public String androidId;
    public String gcmSenderId;
    public String devKey;
    public String uninstallToken;
    public AppsFlyerConversionListener conversionListener;
    public Activity lastDeepLinkActivity;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void enableUninstallTracking(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    /**
     * The listener is only stored and never called here, so it gets no conversion or attribution
     * data; the real SDK calls it back once AppsFlyer answers.
     */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void sendDeepLinkData(Activity activity) {
        lastDeepLinkActivity = activity;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }
}
