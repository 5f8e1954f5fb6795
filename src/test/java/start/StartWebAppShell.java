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

import jp.lordarex.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import jp.lordarex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the web-app shell from its launcher, SplashActivity, under Robolectric; prints what
 * each screen shows. Run it as the README says; -Dnotification_url=... starts it as a push tap.
 */
@RunWith(AppTestRunner.class)
public class StartWebAppShell {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notification_url", System.getProperty("notification_url"));
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(activity);
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(type, next).setup().get());
    }

    static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            System.out.println("  fragment: " + fragment.getClass().getSimpleName());
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                System.out.println("    dialog: " + (dialog == null ? "" : shadowOf(dialog).getTitle()));
            } else if (fragment.getView() != null) {
                WebView webView = fragment.getView().findViewById(jp.dorrinia.jguidest.R.id.webview);
                if (webView != null) {
                    System.out.println("    web view loaded: " + shadowOf(webView).getLastLoadedUrl());
                }
            }
        }
    }
}
