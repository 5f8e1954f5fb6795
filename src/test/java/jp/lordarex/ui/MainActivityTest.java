/*
 * Tests MainActivity's responses inside a started WebShell: the back key, the results of the
 * location and storage permission requests, and the sending at start of a token left pending. Each
 * outcome is checked through the URL last loaded in the web view, the stored preferences, or the
 * started services and task state that Robolectric records.
 */
package jp.lordarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import e.a.util.AppPreferences;

import jp.lordarex.WebShell;
import jp.lordarex.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.lordarex.AppTestRunner;

import standin.LocalServers;

/**
 * The back key, the permission results and the pending token sent at start.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void backKeyGoesBackInThePageElseLeavesTheApp() {
        WebShell shell = WebShell.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // canGoBack is set on the shadow, so the activity takes this branch without any real page
        // history.
        shadowOf(shell.fragment.webView).setCanGoBack(true);
        // The key is consumed and the page goes back once, while the task stays in front.
        assertTrue(shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(shell.fragment.webView).getGoBackInvocations());
        assertFalse(shadowOf(shell.activity).isTaskMovedToBack());
        shadowOf(shell.fragment.webView).setCanGoBack(false);
        // With no history, the same key moves the whole task to the back.
        shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(shell.activity).isTaskMovedToBack());
    }

    @Test
    public void locationGrantStartsTheServiceAndTellsThePage() {
        WebShell shell = WebShell.start();
        // Drains the services started during setup, so the next read sees only what the grant
        // starts.
        while (shadowOf(shell.activity).getNextStartedService() != null) {
            // started at resume
        }
        String[] permission = {"android.permission.ACCESS_FINE_LOCATION"};
        // Request code 1 is taken as the location result.
        shell.activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ForegroundService.class.getName(),
                shadowOf(shell.activity).getNextStartedService().getComponent().getClassName());
        assertEquals("javascript:receiveGeolocationPermission(true)", shell.lastUrl());
        assertTrue(AppPreferences.getBoolean("locationIsGranted"));

        // A denial clears the stored grant and tells the page false.
        shell.activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:receiveGeolocationPermission(false)", shell.lastUrl());
        assertFalse(AppPreferences.getBoolean("locationIsGranted"));
    }

    @Test
    public void storageResultAnswersThePendingCallback() {
        WebShell shell = WebShell.start();
        // The JavaScript function name the page left for the answer; the result is delivered by
        // calling it.
        shell.fragment.permissionCallback = "onStorage";
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Request code 3 with both storage grants (0 is PERMISSION_GRANTED) answers '1'. With both
        // denied (-1) it answers '0', and the first argument is 'OK' either way.
        shell.activity.onRequestPermissionsResult(3, permissions, new int[]{0, 0});
        assertEquals("javascript:onStorage('OK', '1')", shell.lastUrl());
        shell.activity.onRequestPermissionsResult(3, permissions, new int[]{-1, -1});
        assertEquals("javascript:onStorage('OK', '0')", shell.lastUrl());
    }

    @Test
    public void pendingTokenIsSentAtStart() {
        // jwt() leaves a uuid and credentials stored, so the pending token has somewhere to be
        // sent.
        WebShell.jwt();
        AppPreferences.putString("registrationToken", "pending-token");
        AppPreferences.putBoolean("shouldSendToken", true);
        // Only the start is needed; the flag set above makes it send the stored token.
        WebShell.start();
        WebShell.await(() -> !AppPreferences.getBoolean("shouldSendToken"));
        assertEquals("pending-token", LocalServers.API.tokens.get(AppPreferences.getString("uuid")));
    }
}
