package jp.lordarex;

import android.content.Context;

import io.realm.Realm;

import jp.co.seltazo.html5app.MainApplication;

/**
 * The application object of both shells: the HTML5 shell's MainApplication, and for the web-app
 * shell one instance that callers reach under four names.
 */
public class App extends MainApplication {
    public static App instance;
    public static Context appContext;
    public static Context context;
    public static Context b;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        context = this;
        b = this;
        Realm.init(this);
    }
}
