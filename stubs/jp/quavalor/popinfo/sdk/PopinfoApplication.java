package jp.quavalor.popinfo.sdk;

import android.app.Application;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public class PopinfoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Popinfo.registerLifecycleCallbacks(this);
        Popinfo.registerPopinfoReceiver(this);
    }
}
