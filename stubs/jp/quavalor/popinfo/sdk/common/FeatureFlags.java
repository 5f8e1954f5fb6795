package jp.quavalor.popinfo.sdk.common;

import android.content.Context;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** A feature is on when the app's setting of that name is "true". */
    public static boolean isFeatureEnabled(Context context, String name) {
        return "true".equals(SdkUtils.getSetting(context, name));
    }
}
