package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.PopinfoJobService;
import jp.quavalor.popinfo.sdk.PopinfoReceiver;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    /** The app's setting of that name: a meta-data value of its manifest, or null. */
    public static String getSetting(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Sends the action to the SDK's own receiver. */
    public static void sendBroadcastAction(Context context, String action) {
        context.sendBroadcast(new Intent(action).setClass(context, PopinfoReceiver.class));
    }

    /** Hands the intent to the SDK's background worker. */
    public static void dispatchIntent(Context context, Intent intent) {
        PopinfoJobService.enqueueWorkStart(context, intent);
    }
}
