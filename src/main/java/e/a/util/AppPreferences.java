package e.a.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import jp.lordarex.App;
import jp.lordarex.entity.Geolocation;

/**
 * The app's settings, all in the default SharedPreferences file.
 */
public final class AppPreferences {

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.appContext);
    }

    /**
     * @return the stored string, or null if absent
     */
    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * The last fix that ForegroundService cached under "lastLocation", or null if none.
     */
    public static Geolocation getGeolocation() {
        String json = getString("lastLocation");
        return json == null ? null : new Gson().fromJson(json, Geolocation.class);
    }
}
