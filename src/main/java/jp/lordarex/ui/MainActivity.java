package jp.lordarex.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import b.k.a.i;
import b.k.a.n;

import app.api.ApiClient;
import app.callbacks.Refreshable;
import app.types.PermissionType;
import e.a.util.AppPreferences;
import app.ui.WebViewFragment;
import app.ui.CallJsTwoArgsAlt;

import java.util.Iterator;

import jp.dorrinia.jguidest.R;
import jp.lordarex.service.ForegroundService;

public class MainActivity extends AppCompatActivity implements Refreshable {
    public static final String TAG = MainActivity.class.getSimpleName();
    public boolean resumed;

    @Override
    public void refresh() {
        i fragmentManager = (i)this.o();
        if(fragmentManager == null) {
            throw null;
        } else {
            n fragmentTransaction = new b.k.a.a_2(fragmentManager);
            // Operation 2 replaces the current web fragment
            fragmentTransaction.f(R.id.webview, WebViewFragment.newInstance((String)null, false), WebViewFragment.TAG, 2);
            fragmentTransaction.d();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.getIntent().getStringExtra("url");
        i fragmentManager = (i)this.o();
        if(fragmentManager == null) {
            throw null;
        } else {
            n fragmentTransaction = new b.k.a.a_2(fragmentManager);
            // Operation 1 adds the web fragment
            fragmentTransaction.f(R.id.webview, this.createWebFragment(), WebViewFragment.TAG, 1);
            fragmentTransaction.c();
            if(AppPreferences.getBoolean("shouldSendToken", Boolean.valueOf(false))) {
                ApiClient.getInstance().sendToken();
            }

        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(MainActivity.TAG, "onDestroy");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == 4) {
            event.toString();
            WebViewFragment fragment = (WebViewFragment)this.o().b(WebViewFragment.TAG);
            if(fragment.webView.canGoBack()) {
                fragment.webView.goBack();
            } else {
                fragment.l().moveTaskToBack(true);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String notificationUrl = intent.getStringExtra(this.getString(R.string.notification_url));
        WebViewFragment fragment = (WebViewFragment)this.o().b(WebViewFragment.TAG);
        if(fragment != null) {
            fragment.loadInitialPage(notificationUrl, false);
        } else {
            i fragmentManager = (i)this.o();
            if(fragmentManager == null) {
                throw null;
            }

            n fragmentTransaction = new b.k.a.a_2(fragmentManager);
            fragmentTransaction.f(R.id.webview, this.createWebFragment(), WebViewFragment.TAG, 1);
            fragmentTransaction.c();
        }

    }

    public void onPause() {
        super.onPause();
        Log.d(MainActivity.TAG, "onPause");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PermissionType.LOCATION.code) {
            if(grantResults.length == 1 && grantResults[0] == 0) {
                this.launchBackgroundService();
                ((WebViewFragment)this.o().b(WebViewFragment.TAG)).webView.loadUrl("javascript:receiveGeolocationPermission(true)");
                AppPreferences.putBoolean("locationIsGranted", Boolean.valueOf(true));
            } else {
                ((WebViewFragment)this.o().b(WebViewFragment.TAG)).webView.loadUrl("javascript:receiveGeolocationPermission(false)");
                AppPreferences.putBoolean("locationIsGranted", Boolean.valueOf(false));
            }
        }

        if(requestCode == PermissionType.STORAGE.code) {
            if(grantResults.length != 0 && grantResults[0] == 0) {
                WebViewFragment webViewFragmentGranted = (WebViewFragment)this.o().b(WebViewFragment.TAG);
                String script = webViewFragmentGranted.pendingUrl;
                webViewFragmentGranted.l().runOnUiThread(new CallJsTwoArgsAlt(webViewFragmentGranted, script, "OK", "1"));
            } else {
                WebViewFragment webViewFragmentDenied = (WebViewFragment)this.o().b(WebViewFragment.TAG);
                String script = webViewFragmentDenied.pendingUrl;
                webViewFragmentDenied.l().runOnUiThread(new CallJsTwoArgsAlt(webViewFragmentDenied, script, "OK", "0"));
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        Log.d(MainActivity.TAG, "onResume");
        this.resumed = true;
        if(c.c.a.b.c.l.v.a_2.N()) {
            // Start the foreground service unless it is already running
            ActivityManager activityManager = (ActivityManager)this.getSystemService("activity");
            if(activityManager.getRunningServices(2147483647).size() == 0) {
                this.launchBackgroundService();
            } else {
                Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(2147483647).iterator();

                ActivityManager.RunningServiceInfo serviceInfo;
                do {
                    if(!iterator.hasNext()) {
                        this.launchBackgroundService();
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
            ((WebViewFragment)this.o().b(WebViewFragment.TAG)).resizeLoadingImage();
        }

    }

    public final WebViewFragment createWebFragment() {
        String notificationUrl = this.getIntent().getStringExtra(this.getString(R.string.notification_url));
        return TextUtils.isEmpty(notificationUrl)?WebViewFragment.newInstance((String)null, false):WebViewFragment.newInstance(notificationUrl, false);
    }

    public final void launchBackgroundService() {
        this.startService(new Intent(this, ForegroundService.class));
    }
}
