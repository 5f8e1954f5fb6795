package jp.quavalor.popinfo.sdk.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import jp.quavalor.popinfo.sdk.fcm.FcmHandler;
import jp.quavalor.popinfo.sdk.manager.SessionManager;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoBaseGCMReceiver extends BroadcastReceiver {
    /** Registration gives the SDK its push token; a received message is handled as a push. */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String token = intent.getStringExtra("registration_id");
            if (token != null) {
                SessionManager.setToken(context, token);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.getExtras() != null) {
            FcmHandler.handleMessage(context, new RemoteMessage(intent.getExtras()));
        }
    }
}
