/*
 * Runs the page's requestLoading against the local contents server. It checks the offline contents
 * unpacked in the app's files directory, the preferences that record them, and how many times the
 * zip was fetched. A load counts as finished when the page callback's javascript: URL becomes the
 * last URL loaded. The server's request list and version are shared across tests, so counts are
 * compared with the value taken at the start and the version is put back afterwards.
 */
package jp.lordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.WebViewFragmentTest;
import e.a.util.AppPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import jp.lordarex.entity.Geolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServers;

/**
 * The page's requestLoading fetches the offline contents, then reports the boot position.
 */
@RunWith(AppTestRunner.class)
public class RequestLoadingTest {

    static int zipRequests() {
        // Counts the served requests for the Japanese offline zip, in a list that keeps every
        // request made so far.
        return Collections.frequency(LocalServers.CONTENTS.served, "/offline-ja.zip");
    }

    /** The page's requestLoading, to its callback. */
    static void load(WebShell shell) {
        // Loading a blank page first changes lastUrl, so the wait below cannot be satisfied by the
        // callback of an earlier load.
        shell.fragment.webView.loadUrl("about:blank");
        shell.jsi.requestLoading();
        WebShell.await(() -> "javascript:__requestLoadingCallback()".equals(shell.lastUrl()));
    }

    @Test
    public void onlineLoadingFetchesContentsFontsAndImagesThenCallsBack() {
        WebShell shell = WebShell.start();
        shell.jsi.setUserData("{\"language\":\"ja\"}");
        shell.jsi.requestApi("{\"url\":\"https://api.service.example/api/coupon_details\",\"type\":\"GET\","
                + "\"callbackStr\":\"onApi\",\"contentType\":\"application/json\"}");
        // The API call is answered before loading starts.
        WebShell.await(() -> shell.lastUrl().startsWith("javascript:onApi("));
        int before = zipRequests();

        load(shell);
        File offline = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline/offline");
        assertTrue(new File(offline, "top.html").isFile());
        assertTrue(new File(offline, "fonts/DejaVuSans.ttf").isFile());
        assertTrue(new File(offline, "img/coupon/1/thumb1.png").isFile());
        assertTrue(new File(offline, "img/contents/11/park.png").isFile());
        assertTrue(AppPreferences.getBoolean("isOfflineContentsLoaded"));
        assertEquals("ja", AppPreferences.getString("offlineLanguage"));
        // The first load fetched the zip exactly once.
        assertEquals(before + 1, zipRequests());
        assertTrue(AppPreferences.getBoolean("isSendUpdateLocation"));

        // The same version is not fetched again; a new one is, with its images again.
        load(shell);
        assertEquals(before + 1, zipRequests());
        // Raising the server's version makes the next load fetch the zip again, and the images are
        // in place afterwards too.
        LocalServers.CONTENTS.version = "2";
        load(shell);
        assertEquals(before + 2, zipRequests());
        assertTrue(new File(offline, "img/coupon/1/thumb1.png").isFile());
        assertTrue(new File(offline, "img/contents/11/park.png").isFile());
        // Putting the version back keeps later tests working against version 1.
        LocalServers.CONTENTS.version = "1";
    }

    @Test
    public void loadingBeforeAnyUserDataFetchesTheJapaneseContents() {
        WebShell shell = WebShell.start();
        int before = zipRequests();
        load(shell);
        assertEquals(before + 1, zipRequests());
        assertEquals("ja", AppPreferences.getString("offlineLanguage"));
    }

    @Test
    public void offlineLoadingShowsTheOfflineTopAndTheFreshFix() {
        WebShell shell = WebShell.start();
        AppPreferences.putBoolean("locationIsGranted", true);
        Geolocation fix = new Geolocation();
        fix.setLatitude(35.25);
        fix.setLongitude(139.25);
        fix.setAcquiredDatetime(new Date());
        AppPreferences.putString("lastLocation", new Gson().toJson(fix));
        // With the device offline, requestLoading loads the stored offline top page at once, ahead
        // of the callback.
        WebViewFragmentTest.setOnline(false);
        shell.jsi.requestLoading();
        assertEquals("file://" + RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/offline/offline/top.html",
                shell.lastUrl());
        WebShell.await(() -> "javascript:__requestLoadingCallback()".equals(shell.lastUrl()));
        // After the offline load no refresh timer is set.
        assertNull(shell.fragment.refreshTimer);
    }
}
