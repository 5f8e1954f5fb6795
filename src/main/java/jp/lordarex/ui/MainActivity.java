/*
 * Hosts one WebViewFragment, kept under WebViewFragment.TAG in the R.id.webview container, and
 * passes activity events into it. The page shown comes from the notification URL extra, both at
 * creation and on new intents. The back key walks the web history, and permission results are
 * returned to the page as JavaScript calls. On Android O and later, each resume starts
 * ForegroundService unless it is found among the running services. Several handlers look the
 * fragment up by tag, so they rely on onCreate having added it.
 */
package jp.lordarex.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.util.PlatformVersion;

import app.api.ApiClient;
import app.callbacks.Refreshable;
import app.types.PermissionType;
import e.a.util.AppPreferences;
import app.ui.WebViewFragment;
import app.ui.CallJsTwoArgs;

import java.util.Iterator;

import jp.dorrinia.jguidest.R;
import jp.lordarex.service.ForegroundService;

public class MainActivity extends AppCompatActivity implements Refreshable {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set in onResume. onWindowFocusChanged resizes the loading image only once this is true, so
     * focus changes before the first resume are ignored.
     */
    public boolean resumed;

    /**
     * Swaps in a fresh fragment with no URL under the same tag, so later lookups find it.
     * commitAllowingStateLoss lets this run after the state has been saved, where commit would
     * throw.
     */
    @Override
    public void refresh() {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // Replace the current web fragment
        fragmentTransaction.replace(R.id.webview, WebViewFragment.newInstance(null, false), WebViewFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // Add the web fragment
        fragmentTransaction.add(R.id.webview, this.createWebFragment(), WebViewFragment.TAG);
        fragmentTransaction.commit();
        // A missing shouldSendToken preference counts as false, so no token is sent.
        if(AppPreferences.getBoolean("shouldSendToken", false)) {
            ApiClient.getInstance().sendToken();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(MainActivity.TAG, "onDestroy");
    }

    /**
     * Consumes every back press. It goes back one page while the web view has history, and
     * otherwise moves the whole task to the background instead of finishing, so the page stays
     * loaded.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            WebViewFragment fragment = (WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if(fragment.webView.canGoBack()) {
                fragment.webView.goBack();
            } else {
                fragment.getActivity().moveTaskToBack(true);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * An existing fragment loads the notification URL as its initial page. If no fragment is
     * found, one is added as in onCreate.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String notificationUrl = intent.getStringExtra(this.getString(R.string.notification_url));
        WebViewFragment fragment = (WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
        if(fragment != null) {
            fragment.loadInitialPage(notificationUrl, false);
        } else {
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.webview, this.createWebFragment(), WebViewFragment.TAG);
            fragmentTransaction.commit();
        }

    }

    public void onPause() {
        super.onPause();
        Log.d(MainActivity.TAG, "onPause");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PermissionType.LOCATION.code) {
            // Location counts as granted only with exactly one result that is granted. Anything
            // else reports false to the page and stores locationIsGranted as false, including the
            // empty array Android gives for a cancelled request.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.launchForegroundService();
                ((WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG)).webView.loadUrl("javascript:receiveGeolocationPermission(true)");
                AppPreferences.putBoolean("locationIsGranted", true);
            } else {
                ((WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG)).webView.loadUrl("javascript:receiveGeolocationPermission(false)");
                AppPreferences.putBoolean("locationIsGranted", false);
            }
        }

        if(requestCode == PermissionType.STORAGE.code) {
            // Only the first result is checked. The fragment's permissionCallback is run on the UI
            // thread with OK and 1 for granted or 0 for denied.
            if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WebViewFragment webViewFragmentGranted = (WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                String script = webViewFragmentGranted.permissionCallback;
                webViewFragmentGranted.getActivity().runOnUiThread(new CallJsTwoArgs(webViewFragmentGranted, script, "OK", "1"));
            } else {
                WebViewFragment webViewFragmentDenied = (WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                String script = webViewFragmentDenied.permissionCallback;
                webViewFragmentDenied.getActivity().runOnUiThread(new CallJsTwoArgs(webViewFragmentDenied, script, "OK", "0"));
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        Log.d(MainActivity.TAG, "onResume");
        this.resumed = true;
        if(PlatformVersion.isAtLeastO()) {
            // Start the foreground service unless it is already running
            ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            // An empty list means ForegroundService cannot be running.
            if(activityManager.getRunningServices(Integer.MAX_VALUE).size() == 0) {
                this.launchForegroundService();
            } else {
                Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();

                ActivityManager.RunningServiceInfo serviceInfo;
                // Runs until a class name equals ForegroundService's. If the list runs out first,
                // for example with two running services of other classes, the service is launched.
                // A match ends the loop with nothing started.
                do {
                    if(!iterator.hasNext()) {
                        this.launchForegroundService();
                        return;
                    }

                    serviceInfo = iterator.next();
                } while(!ForegroundService.class.getName().equals(serviceInfo.service.getClassName()));

            }
        }
    }

    public void onStart() {
        super.onStart();
        Log.d(MainActivity.TAG, "onStart");
    }

    public void onStop() {
        super.onStop();
        Log.d(MainActivity.TAG, "onStop");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(this.resumed) {
            ((WebViewFragment)this.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG)).resizeLoadingImage();
        }

    }

    /**
     * TextUtils.isEmpty treats a missing extra and an empty string alike, and both give a fragment
     * with a null URL.
     */
    public final WebViewFragment createWebFragment() {
        String notificationUrl = this.getIntent().getStringExtra(this.getString(R.string.notification_url));
        return TextUtils.isEmpty(notificationUrl)?WebViewFragment.newInstance(null, false):WebViewFragment.newInstance(notificationUrl, false);
    }

    /**
     * If the service is already running, Android hands this intent to that instance instead of
     * creating another.
     */
    public final void launchForegroundService() {
        this.startService(new Intent(this, ForegroundService.class));
    }
}
