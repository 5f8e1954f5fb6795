package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.manager.SessionManager;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class PopinfoUiUtils {
    private PopinfoUiUtils() {
    }

    /** The message screen of the app's callback, listing every stored message. */
    public static void showPopinfoList(Context context) {
        context.startActivity(new Intent(context, SessionManager.callback(context).updateMessageActivity(context))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showPopinfoSettings(Context context) {
        context.startActivity(new Intent(context, PopinfoSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Segments come from the popinfo server, which is not rebuilt; the settings screen stands for them. */
    public static boolean showSegmentSettings(Context context) {
        showPopinfoSettings(context);
        return true;
    }
}
