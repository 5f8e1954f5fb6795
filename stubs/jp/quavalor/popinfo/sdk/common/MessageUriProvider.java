package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.net.Uri;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class MessageUriProvider {
    private MessageUriProvider() {
    }

    public static Uri getMessagesUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
    }
}
