package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.util.Log;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class PLog {
    private static final String TAG = "Popinfo";

    private PLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable cause) {
        Log.e(TAG, String.valueOf(cause.getMessage()), cause);
    }

    /** Whether the app's popinfo_debug setting is "true". */
    public static boolean isDebugSdk(Context context) {
        return "true".equals(SdkUtils.getSetting(context, "popinfo_debug"));
    }
}
