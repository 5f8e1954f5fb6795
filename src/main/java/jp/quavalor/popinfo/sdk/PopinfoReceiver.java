/*
 * Receiver for the system broadcasts the SDK uses. onReceive drops intents without an action, and
 * drops everything until SessionManager reports the SDK started; then dispatch routes by action.
 * Boot resets stored timestamps and re-arms scheduled work. Wi-Fi scan results and Bluetooth state
 * changes are re-issued as SDK actions, and an install referrer is recorded as an event. Any other
 * action goes to SdkUtils.dispatchIntent unchanged.
 */
package jp.quavalor.popinfo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.List;

import jp.quavalor.popinfo.sdk.common.AlarmScheduler;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.manager.ReceiverSetup;
import jp.quavalor.popinfo.sdk.manager.SessionManager;

/**
 * 全体処理を受け取り、処理を振り分けするためのBroadcast Receiver。
 */
public final class PopinfoReceiver extends BroadcastReceiver {

    /**
     * Play Store install referrer action, compared with the incoming action in dispatch.
     */
    public static final String ACTION_INSTALL_REFERRER
            = "com.android.vending.INSTALL_REFERRER";

    private void dispatch(final Context context, final Intent intent) {
        // getAction is non-null here because onReceive has already returned on a null action.
        boolean bluetoothOnIntent =
                intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            PLog.i("<BROADCAST_DBG> [PopinfoReceiver] Received BOOT_COMPLETED");
            // アラーム時刻をクリア
            PreferenceStore.setLastSyncTime(context, 0L);
            // Together with the sync time above, zeroes the stored times before the broadcasts and
            // scheduling below, so none of these steps sees values from before the reboot.
            PreferenceStore.setLastAliveCheckTime(context, 0L);
            PreferenceStore.setLastScanTime(context, 0L);
            SdkUtils.sendBroadcastAction(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
            SdkUtils.sendBroadcastAction(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
            // アラームのセット
            ReceiverSetup.scheduleDailyAlarm(context);
            ReceiverSetup.scheduleWifiScan(context);
            ReceiverSetup.scheduleAliveCheck(context);
            ReceiverSetup.scheduleLocationUpdate(context);
            ReceiverSetup.scheduleBluetoothScan(context);
            // One minute on the elapsed-realtime clock: 1000 × 60 × 1 = 60000 ms added to the time
            // since boot.
            Long checkinterval = SystemClock.elapsedRealtime() + (1000 * 60 * 1);//1分後からチェック
            AlarmScheduler.schedule(context, checkinterval,
                    "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK");
            ReceiverSetup.scheduleCompleteCheck(context);
        } else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            PLog.i("<BROADCAST_DBG> [PopinfoReceiver] Received WiFi SCAN_RESULTS");
            // Only the action is forwarded; the system intent itself is not passed on.
            SdkUtils.sendBroadcastAction(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS");//wifiスキャン結果を取り出す
        } else if (bluetoothOnIntent) {
            PLog.i("<BROADCAST_DBG> [PopinfoReceiver] Received Device Bluetooth STATE_CHANGED");
            // The same intent object, extras included, gets the SDK action before it is
            // dispatched.
            intent.setAction("jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED");
            SdkUtils.dispatchIntent(context, intent);
        } else if (intent.getAction().equals(ACTION_INSTALL_REFERRER)) {
            PLog.i("<BROADCAST_DBG> [PopinfoReceiver] Received INSTALL_REFERRER");
            String referrer = intent.getStringExtra("referrer");
            List<PopinfoEventItem> params = EventTracker.createEventItems("referrer", referrer);
            // A missing referrer extra gives null, which is passed to createEventItems as is.
            EventTracker.trackEvent(context, "_install.referrer", params);
        } else {
            PLog.i("[PopinfoReceiver] Received Other Intent Action! "
                    + intent.getAction());
            SdkUtils.dispatchIntent(context, intent);
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        PLog.d("<BROADCAST_DBG> [PopinfoReceiver] onReceive()");
        if (intent == null) {
            return;
        } else if (intent.getAction() == null) {
            return;
        }
        PLog.i("<BROADCAST_DBG> [PopinfoReceiver] Received Broadcast: " + intent.getAction());
        // Broadcasts that arrive before start are dropped, not queued.
        if (!SessionManager.isSdkStarted(context)) {
            return;
        }

        dispatch(context, intent);
    }
}
