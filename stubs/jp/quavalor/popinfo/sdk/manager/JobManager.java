package jp.quavalor.popinfo.sdk.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class JobManager {
    private JobManager() {
    }

    /** Does the background work an SDK action asks for, and sets its next alarm. */
    public static void handleWork(Context context, Class<?> serviceClass, Intent intent) {
        String action = String.valueOf(intent.getAction());
        long now = System.currentTimeMillis();
        switch (action) {
            case ReceiverSetup.ACTION_DAILY:
                PreferenceStore.setLastSyncTime(context, now);
                PopinfoMessageProvider.limitMessages(context);
                ReceiverSetup.scheduleDailyAlarm(context);
                break;
            case ReceiverSetup.ACTION_ALIVE:
                PreferenceStore.setLastAliveCheckTime(context, now);
                ReceiverSetup.scheduleAliveCheck(context);
                break;
            case "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS":
                PreferenceStore.setLastScanTime(context, now);
                ReceiverSetup.scheduleWifiScan(context);
                break;
            case "jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED":
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    ReceiverSetup.scheduleBluetoothScan(context);
                }
                break;
            case ReceiverSetup.ACTION_COMPLETE_CHECK:
                ReceiverSetup.scheduleCompleteCheck(context);
                break;
            default:
                PLog.w("[JobManager] no work for " + action + " in " + serviceClass.getSimpleName());
        }
    }
}
