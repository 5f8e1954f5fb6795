package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class BluetoothScanConfig {
    private BluetoothScanConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("popinfo_settings", Context.MODE_PRIVATE);
    }

    public static long getScanIntervalMs(Context context) {
        return prefs(context).getInt("ble_scan_interval", 300) * 1000L;
    }

    /** At least ten seconds between scans; a shorter interval is refused. */
    public static boolean setScanInterval(Context context, int seconds) {
        if (seconds < 10) {
            return false;
        }
        prefs(context).edit().putInt("ble_scan_interval", seconds).apply();
        return true;
    }
}
