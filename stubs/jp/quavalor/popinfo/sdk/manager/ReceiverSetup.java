package jp.quavalor.popinfo.sdk.manager;

import android.content.Context;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothScanConfig;
import jp.quavalor.popinfo.sdk.common.AlarmScheduler;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class ReceiverSetup {
    public static final String ACTION_DAILY = "jp.quavalor.popinfo.sdk.action.DAILY_ALARM";
    public static final String ACTION_ALIVE = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE";
    public static final String ACTION_WIFI_SCAN = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN";
    public static final String ACTION_LOCATION = "jp.quavalor.popinfo.sdk.action.LOCATION_UPDATE";
    public static final String ACTION_BLUETOOTH_SCAN = "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN";
    public static final String ACTION_COMPLETE_CHECK = "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK";

    private ReceiverSetup() {
    }

    private static void in(Context context, long millis, String action) {
        AlarmScheduler.schedule(context, SystemClock.elapsedRealtime() + millis, action);
    }

    public static void scheduleDailyAlarm(Context context) {
        in(context, 24 * 60 * 60 * 1000L, ACTION_DAILY);
    }

    public static void scheduleWifiScan(Context context) {
        in(context, SettingsManager.getGetInfoInterval(context) * 1000L, ACTION_WIFI_SCAN);
    }

    public static void scheduleAliveCheck(Context context) {
        in(context, 6 * 60 * 60 * 1000L, ACTION_ALIVE);
    }

    public static void scheduleLocationUpdate(Context context) {
        if (SettingsManager.isLocationEnabled(context)) {
            in(context, SettingsManager.getGetInfoInterval(context) * 1000L, ACTION_LOCATION);
        }
    }

    public static void scheduleBluetoothScan(Context context) {
        in(context, BluetoothScanConfig.getScanIntervalMs(context), ACTION_BLUETOOTH_SCAN);
    }

    public static void scheduleCompleteCheck(Context context) {
        in(context, 60 * 60 * 1000L, ACTION_COMPLETE_CHECK);
    }
}
