package jp.quavalor.popinfo.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class SettingsManager {
    private static final List<String> SOURCES = Arrays.asList("gps", "wifi", "lbs", "ble");

    private SettingsManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("popinfo_settings", Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }

    private static void set(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** How many messages of each category are kept. */
    public static int getMessageLimit(Context context) {
        return prefs(context).getInt("message_limit", 100);
    }

    public static boolean isVibrationEnabled(Context context) {
        return get(context, "vibration");
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        set(context, "vibration", enabled);
    }

    public static boolean isSoundEnabled(Context context) {
        return get(context, "sound");
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        set(context, "sound", enabled);
    }

    public static boolean isShowOnLockScreenEnabled(Context context) {
        return get(context, "lock_screen");
    }

    public static void setShowOnLockScreenEnabled(Context context, boolean enabled) {
        set(context, "lock_screen", enabled);
    }

    public static boolean isPushEnabled(Context context) {
        return get(context, "push");
    }

    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        set(context, "push", enabled);
        if (callback != null) {
            callback.onResult(true);
        }
    }

    public static boolean isLocationEnabled(Context context) {
        return get(context, "location");
    }

    public static void setLocationEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        set(context, "location", enabled);
        if (enabled) {
            ReceiverSetup.scheduleLocationUpdate(context);
        }
        if (callback != null) {
            callback.onResult(true);
        }
    }

    public static boolean isPopupEnabled(Context context) {
        return get(context, "popup");
    }

    public static void setPopupEnabled(Context context, boolean enabled) {
        set(context, "popup", enabled);
    }

    public static boolean isEventTrackingEnabled(Context context) {
        return get(context, "event_tracking");
    }

    public static void setEventTrackingEnabled(Context context, boolean enabled) {
        set(context, "event_tracking", enabled);
    }

    /** Seconds between information fetches; at least a minute. */
    public static boolean setGetInfoInterval(Context context, int seconds) {
        if (seconds < 60) {
            return false;
        }
        prefs(context).edit().putInt("get_info_interval", seconds).apply();
        return true;
    }

    public static int getGetInfoInterval(Context context) {
        return prefs(context).getInt("get_info_interval", 3600);
    }

    public static void setLocationSource(Context context, boolean gps, boolean wifi, boolean lbs, boolean ble,
                                         PopinfoAsyncCallback<Boolean> callback) {
        List<String> mode = new ArrayList<>();
        boolean[] on = {gps, wifi, lbs, ble};
        for (int i = 0; i < on.length; i++) {
            if (on[i]) {
                mode.add(SOURCES.get(i));
            }
        }
        setLocationSource(context, String.join(",", mode), callback);
    }

    /** Takes a comma-separated list of gps, wifi, lbs and ble; anything else is refused. */
    public static void setLocationSource(Context context, String locationMode, PopinfoAsyncCallback<Boolean> callback) {
        boolean valid = locationMode != null;
        if (valid && !locationMode.isEmpty()) {
            for (String source : locationMode.split(",")) {
                valid &= SOURCES.contains(source.trim());
            }
        }
        if (valid) {
            prefs(context).edit().putString("location_mode", locationMode).apply();
        }
        if (callback != null) {
            callback.onResult(valid);
        }
    }

    public static String getLocationMode(Context context) {
        return prefs(context).getString("location_mode", "gps,wifi,lbs");
    }
}
