package jp.quavalor.popinfo.sdk.broadcast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.quavalor.popinfo.sdk.PopinfoLocalBroadcastReceiver;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class LocalBroadcastHub {
    private static final LocalBroadcastHub INSTANCE = new LocalBroadcastHub();
    private PopinfoLocalBroadcastReceiver receiver;

    public static LocalBroadcastHub getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context, PopinfoLocalBroadcastReceiver receiver) {
        unregister(context);
        this.receiver = receiver;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(PopinfoLocalBroadcastReceiver.ACTION_MESSAGE_RECEIVED));
    }

    public synchronized void unregister(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
