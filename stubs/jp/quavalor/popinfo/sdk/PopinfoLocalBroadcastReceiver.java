package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public abstract class PopinfoLocalBroadcastReceiver extends BroadcastReceiver {
    /** Sent inside the app when a push message has been stored; extra "message_id". */
    public static final String ACTION_MESSAGE_RECEIVED = "jp.quavalor.popinfo.sdk.local.MESSAGE_RECEIVED";
}
