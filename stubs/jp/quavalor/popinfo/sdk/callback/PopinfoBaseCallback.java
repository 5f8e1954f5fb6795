package jp.quavalor.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.PopinfoMessageView;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoBaseCallback {
    public void onGotPopinfoId(Context context, String popinfoId) {
    }

    public void onTokenRegistered(Context context, String userId) {
    }

    public boolean onPopupViewAppeared(Context context, String tapAction) {
        return true;
    }

    public void onOptInStarted(Context context) {
    }

    public void onOptInEnded(Context context, boolean optIn, boolean error) {
    }

    public Class<?> updatePopupActivity(Context context) {
        return PopinfoMessageView.class;
    }

    /** The app's message screen, named by its popinfo_message_activity setting, or the SDK's. */
    public Class<?> updateMessageActivity(Context context) {
        String name = SdkUtils.getSetting(context, "popinfo_message_activity");
        try {
            return name == null ? PopinfoMessageView.class : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return PopinfoMessageView.class;
        }
    }

    public void onFindIBeaconDeviceIn(Context context, String macAddress, int major, int minor, int rssi) {
    }

    public void onUpdateLocation(Context context, Location location) {
    }

    public void onReceivedPushMessage(Context context, Intent data) {
    }
}
