package jp.co.seltazo.html5app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.lordarex.WebShell;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.LocalServers;

/**
 * Test helper: the HTML5 shell's launcher, jp.dorrinia.jguidest.MainActivity, past its splash,
 * against the stand-in servers.
 */
public final class Html5Shell {
    public final ActivityController<jp.dorrinia.jguidest.MainActivity> controller;
    public final MainActivity main;

    private Html5Shell(ActivityController<jp.dorrinia.jguidest.MainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
    }

    /** Starts the launcher with the given intent (or none) and waits for tab 0's page. */
    public static Html5Shell start(Intent intent) {
        return start(intent, () -> { });
    }

    /** As start(intent), running afterCreate once the launcher is set up and before its contents load. */
    public static Html5Shell start(Intent intent, Runnable afterCreate) {
        LocalServers.start();
        Html5Shell shell = new Html5Shell(Robolectric.buildActivity(jp.dorrinia.jguidest.MainActivity.class, intent).setup());
        afterCreate.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebShell.await(() -> shell.url(0) != null);
        return shell;
    }

    public WebActivity tab(int index) {
        return (WebActivity) main.getLocalActivityManager().getActivity(String.valueOf(index));
    }

    /** The page a tab's WebView loaded last, or null. */
    public String url(int index) {
        WebActivity tab = tab(index);
        return tab == null || tab.webView == null ? null : shadowOf(tab.webView).getLastLoadedUrl();
    }

    public String contents(String page) {
        return "file://" + main.getFilesDir() + "/contents/web/" + page;
    }
}
