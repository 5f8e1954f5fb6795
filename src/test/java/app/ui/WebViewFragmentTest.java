/*
 * Starts the web-app shell through WebShell and drives its fragment as the system would: first-run
 * migration from an earlier popinfo id, the start page picked from stored preferences and the
 * network, results handed to onActivityResult, connectivity broadcasts, WebViewClient errors, and
 * links and new windows. Checks read the URL the WebView loaded last, stored preferences, requests
 * that LocalServers saw and dialogs found by tag through JSITest. Other test classes use setOnline
 * to cut and restore the network.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import e.a.util.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import jp.dorrinia.jguidest.R;
import jp.lordarex.JSITest;
import jp.lordarex.WebShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.lordarex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.LocalServers;

/**
 * The start page, results of the screens the page starts (sign-in, camera, photo save), the
 * offline dialog, the error page and links that leave the app.
 */
@RunWith(AppTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Captured on the first setOnline call, so going back online restores the network the device
     * began with; if that first call finds no active network, setOnline(true) also leaves the
     * device offline.
     */
    static NetworkInfo network;

    /** Takes the device's network away or gives it back, as the host would. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void firstRunWithEarlierPopinfoIdMigratesToTheBootPage() {
        // The nanoTime suffix makes an id the server has not migrated yet, since an already
        // migrated id takes the entry-terms path instead.
        AppPreferences.putString("popinfo_id", "legacy-" + System.nanoTime());
        AppPreferences.putBoolean("popinfo_agreement_location", true);
        WebShell shell = WebShell.startAsIs();
        WebShell.await(() -> "https://app-host.example/boot.html".equals(shell.lastUrl()));
        // A JWT has three dot-separated parts (header, payload, signature), so three pieces show a
        // token was stored.
        assertEquals(3, AppPreferences.getString("jwt").split("\\.").length);
        assertTrue(AppPreferences.getBoolean("locationIsGranted"));
        assertFalse(AppPreferences.getBoolean("isFirstTime", true));
        assertFalse(AppPreferences.getBoolean("isFirstTimeToretans", true));
        // LocalServers records each request as its method and path.
        assertTrue(LocalServers.API.requests.contains("POST /api/toretans/migration"));
    }

    @Test
    public void firstRunOfAnAlreadyMigratedIdShowsTheEntryTerms() {
        String id = "legacy-" + System.nanoTime();
        AppPreferences.putString("popinfo_id", id);
        // The first start migrates this id; setting isFirstTime back to true then forces a second
        // first run with the same id.
        WebShell.startAsIs();
        WebShell.await(() -> !AppPreferences.getBoolean("isFirstTime", true));
        AppPreferences.putBoolean("isFirstTime", true);
        WebShell again = WebShell.startAsIs();
        WebShell.await(() -> "https://app-host.example/ja/entry_terms/".equals(again.lastUrl()));
    }

    @Test
    public void failedMigrationCallsAreMadeAgainLater() {
        // At the first run the API server is down: the error page shows, and the next start asks again.
        AppPreferences.putString("popinfo_id", "legacy-" + System.nanoTime());
        // Naming the API host as down makes its calls fail; the finally clears it so later tests
        // reach the server again.
        LocalServers.down = "api.service.example";
        try {
            WebShell shell = WebShell.startAsIs();
            WebShell.await(() -> "https://app-host.example/error".equals(shell.lastUrl()));
        } finally {
            LocalServers.down = null;
        }
        // The flag still reads true, its default, so the first-run work is done again at the next
        // start.
        assertTrue(AppPreferences.getBoolean("isFirstTime", true));

        // A later start whose toretans migration the server refuses (no jwt yet) shows the boot page
        // and keeps the migration to do.
        AppPreferences.putBoolean("isLocationTermsSelected", true);
        WebShell later = WebShell.start();
        WebShell.await(() -> "https://app-host.example/boot.html".equals(later.lastUrl()));
        assertTrue(AppPreferences.getBoolean("isFirstTimeToretans", true));
    }

    @Test
    public void laterStartsPickTheirPage() {
        AppPreferences.putBoolean("isLocationTermsSelected", false);
        assertEquals("https://stg.app-host.example/ja/location_terms/", WebShell.start().lastUrl());
        AppPreferences.putBoolean("isLocationTermsSelected", true);
        assertEquals("https://app-host.example/boot.html", WebShell.start().lastUrl());
        // With no network the start page is the offline top page unpacked under the app's files
        // directory.
        setOnline(false);
        WebShell offline = WebShell.start();
        assertEquals("file://" + RuntimeEnvironment.getApplication().getFilesDir().getPath()
                + "/offline/offline/top.html", offline.lastUrl());
    }

    @Test
    public void resumeSendsAFreshFixToThePage() {
        // Gson writes the date as a quoted string, so the quotes are stripped before it is placed
        // inside this JSON; the current time keeps the fix fresh.
        AppPreferences.putString("lastLocation", "{\"latitude\":35.5,\"longitude\":139.5,\"acquiredDatetime\":\""
                + new com.google.gson.Gson().toJson(new java.util.Date()).replace("\"", "") + "\"}");
        WebShell shell = WebShell.start();
        assertEquals("https://app-host.example/boot.html", shell.lastUrl());
        // Set only after the start, so the URL checked below comes from the resume alone.
        AppPreferences.putBoolean("isSendUpdateLocation", true);
        shell.controller.pause().resume();
        // Idling the main looper runs the work the resume posted before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:'__updateGeolocation' in window && __updateGeolocation(35.5,139.5,\"resume\")", shell.lastUrl());
    }

    /**
     * Builds the result the sign-in screen would return, keyed by the extras read here, with an ID
     * token valid for 3600 seconds (one hour) from now.
     */
    public static Intent signInResult(String idToken) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", idToken, "user@example.org", "User", "User", null,
                null, System.currentTimeMillis() / 1000 + 3600, "a", java.util.Collections.singleton(new Scope("openid")));
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleSignInLogsInWithTheServer() throws Exception {
        // Kept to show that signing in replaced the stored jwt.
        String guest = WebShell.jwt();
        AppPreferences.putString("registrationToken", "push-1");
        WebShell shell = WebShell.start();
        shell.fragment.onActivityResult(9001, Activity.RESULT_OK, signInResult("google-id-token"));
        WebShell.await(() -> "https://app-host.example/social_login.html?finished=1".equals(shell.lastUrl()));
        assertNotEquals(guest, AppPreferences.getString("jwt"));
        // The push token reaches the server after the login, so the test waits for it under the
        // device's uuid.
        WebShell.await(() -> LocalServers.API.tokens.get(AppPreferences.getString("uuid")) != null);
        assertEquals("push-1", LocalServers.API.tokens.get(AppPreferences.getString("uuid")));
    }

    @Test
    public void failedSignInShowsTheErrorDialog() {
        WebShell shell = WebShell.start();
        shell.fragment.onActivityResult(9001, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        // The positive button dismisses the dialog, so its fragment is gone afterwards.
        JSITest.click(JSITest.dialog(shell, "GoogleLoginErrorDialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shell.activity.getSupportFragmentManager().findFragmentByTag("GoogleLoginErrorDialog"));
    }

    @Test
    public void pictureComesBackSquareAndEncoded() {
        WebShell shell = WebShell.start();
        // Names the page function that receives the picture result.
        shell.fragment.pendingCallback = "onPicture";
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1200 by 800 PNG is served as the content behind the URI, so the picture path decodes a
        // real image.
        Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shell.fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));
        String js = shell.lastUrl();
        assertTrue(js.startsWith("javascript:onPicture('OK', '"));
        // 28 is the length of javascript:onPicture('OK', ' and the last two characters are '),
        // leaving only the Base64 JPEG.
        byte[] jpeg = Base64.decode(js.substring(28, js.length() - 2), Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 1200 by 800 picture comes back 960 on each side.
        assertEquals(960, result.getWidth());
        assertEquals(960, result.getHeight());

        shell.fragment.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onPicture('CANCEL', '')", shell.lastUrl());
        // With no camera file to fall back on, an OK result without data answers ERROR.
        shell.fragment.cameraImageUri = null;
        shell.fragment.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals("javascript:onPicture('ERROR', '')", shell.lastUrl());
    }

    @Test
    public void photoFrameIsSavedToTheChosenDocument() {
        WebShell shell = WebShell.start();
        // Set directly, as the page's save call would leave it before the document picker returns.
        shell.fragment.photoFrameBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Uri uri = Uri.parse("content://documents/photo.jpg");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, saved);
        shell.fragment.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("javascript:savePhotoFrameImageCallback('OK')", shell.lastUrl());
        // FF D8 is the JPEG start-of-image marker, so the frame was written as JPEG.
        assertEquals((byte) 0xFF, saved.toByteArray()[0]);
        assertEquals((byte) 0xD8, saved.toByteArray()[1]);
        shell.fragment.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:savePhotoFrameImageCallback('CANCEL')", shell.lastUrl());
    }

    @Test
    public void lostNetworkOffersARetry() {
        WebShell shell = WebShell.start();
        setOnline(false);
        // The broadcast lets the fragment see the lost network and show OfflineDialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        android.app.Dialog dialog = JSITest.dialog(shell, "OfflineDialog");
        setOnline(true);
        // The blank page makes the boot URL below prove that the retry reloaded.
        shell.fragment.webView.loadUrl("about:blank");
        JSITest.click((androidx.appcompat.app.AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://app-host.example/boot.html", shell.lastUrl());
    }

    @Test
    public void mainFrameErrorShowsTheErrorPageWhoseReloadTheBackKeyReaches() {
        WebShell shell = WebShell.start();
        WebView view = shell.fragment.webView;
        // A host lookup failure on the main frame's boot page takes the error path.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://app-host.example/boot.html", true),
                new WebResourceError() {
                    public int getErrorCode() {
                        return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        // The error fragment takes the web view's place in the same container.
        NetworkErrorFragment error = (NetworkErrorFragment) shell.activity.getSupportFragmentManager()
                .findFragmentById(R.id.webview);
        error.getView().findViewById(R.id.reload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment fresh = (WebViewFragment) shell.activity.getSupportFragmentManager().findFragmentById(R.id.webview);
        // Reload puts a new WebViewFragment in the container, which loads the top page rather than
        // the page that failed.
        assertEquals("https://app-host.example/ja/top/", shadowOf(fresh.webView).getLastLoadedUrl());
        // With history available, the back key goes back in the WebView once instead of leaving
        // the activity.
        shadowOf(fresh.webView).setCanGoBack(true);
        shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(fresh.webView).getGoBackInvocations());
    }

    @Test
    public void listedUrlsAndNewWindowsOpenOutside() {
        WebShell shell = WebShell.start();
        WebView view = shell.fragment.webView;
        // A listed URL is handed to an outside activity and true keeps the WebView from loading
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request("https://m.facebook.com/help/123", true)));
        assertEquals("https://m.facebook.com/help/123", shadowOf(shell.activity).getNextStartedActivity().getDataString());
        // A page of the app's own host returns false, so the WebView loads it itself.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                request("https://app-host.example/ja/top/", true)));

        // A tapped anchor gives the hit test a URL, which the new-window call opens outside.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://www.example.org/map"));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        assertEquals("https://www.example.org/map", shadowOf(shell.activity).getNextStartedActivity().getDataString());
        // A window the script opens with no link tapped has nothing to open.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, null));
        // Nothing was started for the window without a link.
        assertEquals(null, shadowOf(shell.activity).getNextStartedActivity());
    }

    /**
     * A main-frame or subframe GET without a redirect and with a user gesture, for calling the
     * client's callbacks directly.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }
}
