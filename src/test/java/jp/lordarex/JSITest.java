/*
 * Calls the methods the page reaches through the JS interface directly on shell.jsi. It then
 * checks what each leaves behind: stored preferences, Realm rows, cookies, the Google sign-in
 * storage, started activities, permission requests, view visibility, and the last URL loaded into
 * the web view. Results for the page come back as javascript: URLs, so shell.lastUrl shows which
 * callback ran and with which arguments. Dialogs are DialogFragments, found by tag once the main
 * looper has run the transaction that shows them, and click then runs whatever the chosen button
 * posts. Each test starts its own shell with WebShell.start.
 */
package jp.lordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.WebViewFragment;
import app.ui.WebViewFragmentTest;
import e.a.util.AppPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Date;

import jp.lordarex.entity.Geolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.LocalServers;

/**
 * The page's calls through the JS interface: session, logout and withdraw, permissions, camera
 * and photo, loading overlay, exit, and the start of the Google sign-in.
 */
@RunWith(AppTestRunner.class)
public class JSITest {

    /**
     * Idling first lets the pending fragment transaction commit. Without it findFragmentByTag
     * returns null and the getDialog call fails.
     */
    public static AlertDialog dialog(WebShell shell, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) shell.activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Idling after the click runs the work the button's listener posts to the main looper before
     * the test asserts.
     */
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionCallsKeepWhatThePageGives() {
        WebShell shell = WebShell.start();
        shell.jsi.setToken("t1");
        shell.jsi.setUUID("u1");
        shell.jsi.setUserData("{\"language\":\"en\"}");
        // Accepting the entry terms also clears the first-time flag, and refusing the location
        // terms still records that a choice was made.
        shell.jsi.saveEntryTerms(true);
        shell.jsi.saveLocationTerms(false);
        assertEquals("t1", shell.jsi.getToken());
        assertEquals("u1", AppPreferences.getString("uuid"));
        assertEquals("{\"language\":\"en\"}", shell.jsi.getUserData());
        assertTrue(AppPreferences.getBoolean("termsIsGranted"));
        // The flag is read with a default of true, so the assertion passes only if false was
        // actually written.
        assertFalse(AppPreferences.getBoolean("isFirstTime", true));
        assertFalse(AppPreferences.getBoolean("locationTermsIsGranted"));
        assertTrue(AppPreferences.getBoolean("isLocationTermsSelected"));
        assertEquals("1.0", shell.jsi.getAppVersion());
        // getFeatures is compared as exact text, spacing included.
        assertEquals("{\"switchTopArea\": true}", shell.jsi.getFeatures());
    }

    @Test
    public void loginStoresTheUserAndSendsTheNewPushToken() {
        String jwt = WebShell.jwt();
        WebShell shell = WebShell.start();
        AppPreferences.putBoolean("notificationIsGranted", true);
        AppPreferences.putString("registrationToken", "old");
        shell.jsi.login("{\"uuid\":\"u2\",\"token\":\"" + jwt + "\"}");
        assertEquals("u2", AppPreferences.getString("uuid"));
        assertEquals(jwt, AppPreferences.getString("jwt"));
        // The stored token is kept; a fresh one is asked for only when none is stored.
        AppPreferences.putString("registrationToken", null);
        shell.jsi.login("{\"uuid\":\"u2\",\"token\":\"" + jwt + "\"}");
        // The new token must be stored locally and also be among the values the API server
        // received.
        WebShell.await(() -> AppPreferences.getString("registrationToken") != null
                && LocalServers.API.tokens.containsValue(AppPreferences.getString("registrationToken")));
        // The test also waits for shouldSendToken to read false once the send has run.
        WebShell.await(() -> !AppPreferences.getBoolean("shouldSendToken"));
    }

    @Test
    public void locationFixIsGivenOnlyWhileFresh() {
        WebShell shell = WebShell.start();
        Geolocation fix = new Geolocation();
        fix.setLatitude(35.0);
        fix.setLongitude(139.0);
        fix.setAcquiredDatetime(new Date());
        AppPreferences.putString("lastLocation", new Gson().toJson(fix));
        // Also before the page has stored its userData.
        assertTrue(shell.jsi.getLocation().contains("\"latitude\":35.0"));
        AppPreferences.putString("userData", "{\"login_type\":\"google\"}");
        // Once userData holds a login_type, the location JSON carries it as account_type.
        assertTrue(shell.jsi.getLocation().contains("\"account_type\":\"google\""));
        // A fix eleven minutes old is past the freshness limit, so getLocation answers null.
        fix.setAcquiredDatetime(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
        AppPreferences.putString("lastLocation", new Gson().toJson(fix));
        assertNull(shell.jsi.getLocation());
    }

    @Test
    public void logoutClearsCookiesAndTheGoogleSignIn() throws Exception {
        WebShell shell = WebShell.start();
        CookieManager.getInstance().setCookie("https://app-host.example", "session=1");
        // A saved default Google account, built from the sign-in result helper, gives logout
        // something to clear.
        Storage.getInstance(shell.activity).saveDefaultGoogleSignInAccount(WebViewFragmentTest.signInResult("id")
                .getParcelableExtra("googleSignInAccount"), GoogleSignInOptions.DEFAULT_SIGN_IN);
        shell.jsi.logout();
        // Idling runs the logout work posted to the main looper before cookies and the account are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CookieManager.getInstance().hasCookies());
        assertNull(GoogleSignIn.getLastSignedInAccount(shell.activity));
    }

    @Test
    public void withdrawClearsTheUserAndPutsAFreshPage() {
        WebShell shell = WebShell.start();
        AppPreferences.putString("jwt", "x");
        Geolocation fix = new Geolocation();
        fix.setAcquiredDatetime(new Date());
        // A Realm row written before withdraw must be gone afterwards.
        Realm.getDefaultInstance().copyToRealm(fix);
        shell.jsi.withdraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppPreferences.getString("jwt"));
        assertEquals(0, Realm.getDefaultInstance().where(Geolocation.class).findAll().size());
        // withdraw replaces the WebViewFragment, so the fragment found under WebViewFragment.TAG
        // is not the one the shell started with.
        WebViewFragment now = (WebViewFragment) shell.activity.getSupportFragmentManager()
                .findFragmentByTag(WebViewFragment.TAG);
        assertNotSame(shell.fragment, now);
        // The preferences are gone, so the fresh page is the first run's.
        assertEquals("https://app-host.example/ja/entry_terms/", shadowOf(now.webView).getLastLoadedUrl());
    }

    @Test
    public void geolocationPermissionIsAskedAndTheChoiceKept() {
        WebShell shell = WebShell.start();
        shell.jsi.displayGeolocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(shell.activity).getLastRequestedPermission();
        // Location uses request code 1, while the storage request below uses 3.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shell.jsi.requestGeolocationPermission(true);
        assertTrue(AppPreferences.getBoolean("locationIsGranted"));
        // After the choice is stored, the result goes back to the page as a javascript: call with
        // the same boolean.
        assertEquals("javascript:receiveGeolocationPermission(true)", shell.lastUrl());
    }

    @Test
    public void pushPermissionDialogReportsEachChoice() {
        WebShell shell = WebShell.start();
        shell.jsi.displayPushNotificationPermission();
        // The positive button stores the grant and reports true; the negative button below stores
        // a refusal and reports false.
        click(dialog(shell, "PushConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPreferences.getBoolean("notificationIsGranted"));
        assertEquals("javascript:receivePushNotificationPermission(true)", shell.lastUrl());

        shell.jsi.displayPushNotificationPermission();
        click(dialog(shell, "PushConfirmDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppPreferences.getBoolean("notificationIsGranted"));
        assertEquals("javascript:receivePushNotificationPermission(false)", shell.lastUrl());
    }

    @Test
    public void refusingPushClearsTheStoredToken() {
        WebShell shell = WebShell.start();
        AppPreferences.putString("registrationToken", "t");
        // Refusing directly, without the dialog, also drops the stored registration token.
        shell.jsi.requestPushNotificationPermission(false);
        assertFalse(AppPreferences.getBoolean("notificationIsGranted"));
        assertNull(AppPreferences.getString("registrationToken"));
        assertEquals("javascript:receivePushNotificationPermission(false)", shell.lastUrl());
    }

    @Test
    public void storagePermissionIsAskedOrAnsweredAtOnce() {
        WebShell shell = WebShell.start();
        // Without readable parameters there is no callback to answer, and nothing is asked.
        shell.jsi.requestCameraPermission("not json");
        assertNull(shadowOf(shell.activity).getLastRequestedPermission());
        shell.jsi.requestCameraPermission("{\"callbackStr\":\"onStorage\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(shell.activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // The storage permission is the second entry of the request, at index 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already held, no request is made and the page's callback is called
        // at once with OK and 1.
        shell.jsi.requestCameraPermission("{\"callbackStr\":\"onStorage\"}");
        assertEquals("javascript:onStorage('OK', '1')", shell.lastUrl());
    }

    @Test
    public void cameraAndPhotoSaveStartTheirScreens() {
        WebShell shell = WebShell.start();
        // sourceType 1 takes a photo. The capture intent writes to the fragment's cameraImageUri,
        // and the callback name is kept in pendingCallback.
        shell.jsi.cameraGetPicture("{\"options\":{\"sourceType\":1},\"callbackStr\":\"onPicture\"}");
        ShadowActivity.IntentForResult capture = shadowOf(shell.activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        assertEquals(shell.fragment.cameraImageUri, capture.intent.getParcelableExtra("output"));
        assertEquals("onPicture", shell.fragment.pendingCallback);

        // sourceType 0 picks an existing image through the document picker instead.
        shell.jsi.cameraGetPicture("{\"options\":{\"sourceType\":0},\"callbackStr\":\"onPicture\"}");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(shell.activity).getNextStartedActivityForResult().intent.getAction());

        // The data URL's image is decoded into photoFrameBitmap, one pixel wide as checked below,
        // and a create-document screen opens to choose where it is saved.
        shell.jsi.savePhotoFrameImage("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");
        ShadowActivity.IntentForResult save = shadowOf(shell.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // The suggested file name is toretans_photo followed by fourteen digits and .jpg.
        assertTrue(save.intent.getStringExtra(Intent.EXTRA_TITLE).matches("toretans_photo\\d{14}\\.jpg"));
        assertEquals(1, shell.fragment.photoFrameBitmap.getWidth());
    }

    @Test
    public void loadingOverlayComesAndGoes() {
        WebShell shell = WebShell.start();
        shell.jsi.startLoading();
        assertEquals(View.VISIBLE, shell.fragment.loadingView.getVisibility());
        assertEquals(View.GONE, shell.fragment.webView.getVisibility());
        shell.jsi.endLoading();
        // idleFor advances the paused main looper's clock by one second and runs everything due by
        // then, including work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, shell.fragment.loadingView.getVisibility());
        assertEquals(View.VISIBLE, shell.fragment.webView.getVisibility());
    }

    @Test
    public void exitAsksAndFinishesOnlyOnOk() {
        WebShell shell = WebShell.start();
        shell.jsi.exit();
        // The negative button leaves the activity running; only the positive one finishes it.
        click(dialog(shell, "ExitConfirmDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shell.activity.isFinishing());
        shell.jsi.exit();
        click(dialog(shell, "ExitConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shell.activity.isFinishing());
    }

    @Test
    public void googleSignInStartsTheSignInScreen() {
        WebShell shell = WebShell.start();
        shell.jsi.requestAuth("google");
        // Only the low 16 bits are compared, so bits the fragment machinery may add above the
        // request code do not affect the check against 9001.
        assertEquals(9001, shadowOf(shell.activity).getNextStartedActivityForResult().requestCode & 0xffff);
    }
}
