package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("popinfo_sdk", Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }

    public static String getPopinfoId(Context context) {
        return prefs(context).getString("popinfo_id", null);
    }

    public static void setPopinfoId(Context context, String popinfoId) {
        prefs(context).edit().putString("popinfo_id", popinfoId).apply();
    }

    public static String getUserId(Context context) {
        return prefs(context).getString("user_id", null);
    }

    public static void setUserId(Context context, String userId) {
        prefs(context).edit().putString("user_id", userId).apply();
    }

    public static boolean isStarted(Context context) {
        return prefs(context).getBoolean("started", false);
    }

    public static void setStarted(Context context) {
        prefs(context).edit().putBoolean("started", true).apply();
    }

    public static long getLastSyncTime(Context context) {
        return prefs(context).getLong("last_sync", 0L);
    }

    public static void setLastSyncTime(Context context, long time) {
        prefs(context).edit().putLong("last_sync", time).apply();
    }

    public static void setLastAliveCheckTime(Context context, long time) {
        prefs(context).edit().putLong("last_alive_check", time).apply();
    }

    public static long getLastScanTime(Context context) {
        return prefs(context).getLong("last_scan", 0L);
    }

    public static void setLastScanTime(Context context, long time) {
        prefs(context).edit().putLong("last_scan", time).apply();
    }
}
