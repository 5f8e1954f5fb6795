package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import e.a.util.AppPreferences;

import jp.lordarex.WebShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void firstRunWithEarlierPopinfoIdMigrates() {
        AppPreferences.putString("popinfo_id", "legacy-" + System.nanoTime());
        AppPreferences.putBoolean("popinfo_agreement_location", true);
        WebShell shell = WebShell.startAsIs();
        WebShell.await(() -> "https://app-host.example/boot.html".equals(shell.lastUrl()));
        assertTrue(AppPreferences.getString("jwt").split("\\.").length == 3);
        assertTrue(AppPreferences.getBoolean("locationIsGranted"));
        assertEquals(false, AppPreferences.getBoolean("isFirstTimeToretans", true));
        assertTrue(LocalServers.API.requests.contains("POST /api/toretans/migration"));
    }
}
