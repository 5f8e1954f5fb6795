package jp.lordarex;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

/**
 * The application object. Callers reach it under four names; all of them hold this one instance.
 */
public class App extends Application {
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
