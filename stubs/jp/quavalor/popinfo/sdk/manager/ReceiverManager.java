package jp.quavalor.popinfo.sdk.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import jp.quavalor.popinfo.sdk.PopinfoReceiver;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class ReceiverManager {
    private ReceiverManager() {
    }

    /** Registers the SDK's receiver for the system broadcasts that a manifest receiver no longer gets. */
    public static void registerPopinfoReceiver(Application application) {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(new PopinfoReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(new PopinfoReceiver(), filter);
        }
    }
}
