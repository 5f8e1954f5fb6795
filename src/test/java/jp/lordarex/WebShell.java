package jp.lordarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ApiRequestHandler;
import app.api.CacheDatabase;
import app.api.OfflineCacheManager;
import app.ui.WebViewFragment;
import e.a.util.AppPreferences;

import java.util.function.BooleanSupplier;

import jp.lordarex.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.LocalServers;

/**
 * Test helper: the web-app shell's MainActivity with its WebViewFragment, against the stand-in
 * servers.
 */
public final class WebShell {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebViewFragment fragment;
    public final JSI jsi;

    private WebShell(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
        this.jsi = (JSI) shadowOf(fragment.webView).getJavascriptInterface("Android");
    }

    /** MainActivity as started after the entry terms were accepted. */
    public static WebShell start() {
        AppPreferences.putBoolean("isFirstTime", false);
        return startAsIs();
    }

    /** MainActivity as started with the preferences as they are, its singletons made anew. */
    public static WebShell startAsIs() {
        LocalServers.start();
        CacheDatabase.instance = null;
        OfflineCacheManager.instance = null;
        ApiRequestHandler.instance = null;
        return new WebShell(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** A jwt of the API server's, got through a first run's migration call, and stored. */
    public static String jwt() {
        AppPreferences.putString("popinfo_id", "old-" + System.nanoTime());
        WebShell shell = startAsIs();
        await(() -> "https://app-host.example/boot.html".equals(shell.lastUrl()));
        return AppPreferences.getString("jwt");
    }

    public String lastUrl() {
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    /** Waits up to ten seconds for background work, running what it posts to the main thread. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
