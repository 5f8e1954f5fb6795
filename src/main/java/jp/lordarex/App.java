package jp.lordarex;

import android.content.Context;

import io.realm.Realm;

import jp.co.seltazo.html5app.MainApplication;

/**
 * The application object of both shells: the HTML5 shell's MainApplication, and for the web-app
 * shell the one instance that its classes reach, as App or as a Context.
 */
public class App extends MainApplication {
    public static App instance;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        Realm.init(this);
    }
}
