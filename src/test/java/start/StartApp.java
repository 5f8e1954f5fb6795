/*
 * Starts each of the two launchers under Robolectric and prints what every screen shows; there are
 * no assertions. webAppShell runs SplashActivity up to the activity it starts next and shows that
 * one too. html5Shell steps through every tab of the HTML5 shell. show() walks an activity's
 * support fragments and prints dialog titles, plus the URL last loaded in any web view with the
 * webview id.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import jp.co.seltazo.html5app.Html5Shell;
import jp.lordarex.AppTestRunner;
import jp.lordarex.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServers;

/**
 * Start of the app from either launcher under Robolectric, with the stand-in servers; prints what
 * each screen shows. Run it as the README says.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    /** The web-app shell from SplashActivity; -Dnotification_url=... starts it as a push tap. */
    @Test
    public void webAppShell() throws Exception {
        // LocalServers are started first, as WebShell does, before any screen loads.
        LocalServers.start();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notification_url", System.getProperty("notification_url"));
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(activity);
        // Focus and two seconds of main-looper time let the splash start its next activity.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen's class is taken from the intent, so whichever activity the splash chose
        // is built and shown.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(type, next).setup().get());
    }

    /** The HTML5 shell from jp.dorrinia.jguidest.MainActivity: splash, content install, tabs. */
    @Test
    public void html5Shell() {
        Html5Shell shell = Html5Shell.start(null);
        show(shell.main);
        // Each tab is selected before its content and URL are printed.
        for (int i = 0; i < shell.main.getTabHost().getTabWidget().getTabCount(); i++) {
            shell.main.tabSelect(i);
            System.out.println("  tab " + i + ": " + shell.tab(i).getClass().getName() + " loaded " + shell.url(i));
        }
    }

    static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        // Only fragment activities have support fragments to list.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            System.out.println("  fragment: " + fragment.getClass().getSimpleName());
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                // A dialog fragment may not have a dialog yet; an empty title is printed then.
                System.out.println("    dialog: " + (dialog == null ? "" : shadowOf(dialog).getTitle()));
            } else if (fragment.getView() != null) {
                // The id comes from the HTML5 app's R class, so a web view with any other id is
                // not printed.
                WebView webView = fragment.getView().findViewById(jp.dorrinia.jguidest.R.id.webview);
                if (webView != null) {
                    System.out.println("    web view loaded: " + shadowOf(webView).getLastLoadedUrl());
                }
            }
        }
    }
}
