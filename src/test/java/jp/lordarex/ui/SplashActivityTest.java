/*
 * Tests the launcher path: SplashActivity, once it has window focus and two seconds of main-looper
 * time have run, starts MainActivity and finishes. MainActivity then loads the entry terms on a
 * first start, or the URL of a push tap. start() drives that path once and returns the loaded URL.
 * The last test checks that regaining focus opens the main screen only once, and that pausing
 * before the delay ends opens nothing.
 */
package jp.lordarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ui.WebViewFragment;
import e.a.util.AppPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import jp.lordarex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher shows the splash, then MainActivity with the web page, passing on a push URL.
 */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    /** Runs the launcher with the given intent and returns the web page MainActivity loaded. */
    static String start(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Focus is given by hand, as a shown window would gain it, before two seconds of
        // main-looper time are run.
        splash.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash started is replayed on a new MainActivity, so its extras, such as
        // notification_url, reach the web view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebViewFragment fragment = (WebViewFragment) main.getSupportFragmentManager()
                .findFragmentByTag(WebViewFragment.TAG);
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    @Test
    public void firstStartShowsTheEntryTerms() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // No isFirstTime preference has been stored, so the entry terms page loads.
        assertEquals("https://app-host.example/ja/entry_terms/", start(launch));
    }

    @Test
    public void pushUrlIsPassedOnToTheWebView() {
        // Marks the terms as accepted, so the push URL is loaded instead of the entry terms.
        AppPreferences.putBoolean("isFirstTime", false);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notification_url", "https://app-host.example/ja/news/1");
        assertEquals("https://app-host.example/ja/news/1", start(launch));
    }

    @Test
    public void mainScreenOpensOnceAndNotAfterTheUserLeft() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onWindowFocusChanged(true);
        // Focus is lost and regained before the delay runs out; the second gain must not queue a
        // second start.
        splash.onWindowFocusChanged(false);
        splash.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Null here means only one MainActivity start was queued.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onWindowFocusChanged(true);
        // Pausing before the delay ends stands for the user leaving; no start may follow.
        left.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
