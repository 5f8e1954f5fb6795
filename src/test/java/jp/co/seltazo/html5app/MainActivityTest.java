/*
 * Starts jp.dorrinia.jguidest.MainActivity through Html5Shell against LocalServers and checks the
 * content install and update and where deep links and notification intents take the first tab.
 * downloads counts the contents server's Download requests, so each test compares counts taken
 * before and after its own starts. Tests that change the server's version or dropDownload put both
 * back in finally, so later tests find version 1 served normally.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import jp.co.seltazo.html5app.common.Conf;
import jp.common.util.AppUtil;
import jp.lordarex.AppTestRunner;
import jp.lordarex.WebShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LocalServers;

/**
 * Start and content install, deep links and notification taps.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * The request list is read as a running count, which is why tests take a before value.
     */
    static int downloads() {
        return (int) LocalServers.APP_CONTENTS.requests.stream().filter(r -> r.startsWith("Download")).count();
    }

    @Test
    public void firstStartInstallsTheContentsAndShowsTheTabs() {
        int before = downloads();
        Html5Shell shell = Html5Shell.start(null);
        assertEquals(shell.contents("index.html"), shell.url(0));
        assertEquals(2, shell.main.getTabHost().getTabWidget().getTabCount());
        assertEquals("1", AppUtil.loadString(shell.main, "contents_version"));
        // A first install makes two Download requests and records version 1.
        assertEquals(before + 2, downloads());

        // The second tab loads its own top page when it is chosen.
        shell.main.tabSelect(1);
        assertEquals(shell.contents("news.html"), shell.url(1));
    }

    @Test
    public void loadLocalInstallsTheBundledContents() {
        int before = downloads();
        // afterCreate runs after setup and before the contents load, so LOAD_LOCAL is seen in time
        // and the bundled contents are installed with no download.
        Html5Shell shell = Html5Shell.start(null, () -> Conf.LOAD_LOCAL = true);
        assertEquals(shell.contents("index.html"), shell.url(0));
        assertEquals(2, shell.main.getTabHost().getTabWidget().getTabCount());
        assertEquals("1", AppUtil.loadString(shell.main, "loaded_local"));
        assertEquals(before, downloads());
    }

    @Test
    public void laterStartChecksForAnUpdateAndOffersIt() {
        // The first start installs version 1; raising the server to 2 afterwards makes the next
        // start find an update.
        Html5Shell.start(null);
        int before = downloads();
        LocalServers.APP_CONTENTS.version = 2;
        try {
            Html5Shell again = Html5Shell.start(null);
            WebShell.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Nothing is downloaded until the offer is accepted.
            assertEquals(before, downloads());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting downloads two files and records version 2.
            WebShell.await(() -> "2".equals(AppUtil.loadString(again.main, "contents_version")));
            assertEquals(before + 2, downloads());
        } finally {
            LocalServers.APP_CONTENTS.version = 1;
        }
    }

    @Test
    public void droppedDownloadKeepsTheInstalledContents() throws Exception {
        Html5Shell.start(null);
        LocalServers.APP_CONTENTS.version = 2;
        // The server drops the download, so the update fails part way.
        LocalServers.APP_CONTENTS.dropDownload = true;
        try {
            Html5Shell again = Html5Shell.start(null);
            WebShell.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The error is shown and the contents installed before stay whole.
            WebShell.await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
            String index = new String(java.nio.file.Files.readAllBytes(
                    new java.io.File(again.main.getFilesDir(), "contents/web/index.html").toPath()));
            // The page still carries the text of version 1.
            assertTrue(index.contains("contents 1"));
            assertTrue(new java.io.File(again.main.getFilesDir(), "contents/web/news.html").isFile());
        } finally {
            LocalServers.APP_CONTENTS.dropDownload = false;
            LocalServers.APP_CONTENTS.version = 1;
        }
    }

    @Test
    public void deepLinksOpenInTheFirstTab() {
        Html5Shell shell = Html5Shell.start(null);
        // Tab 1 is chosen first so the link is seen to switch back to tab 0.
        shell.main.tabSelect(1);
        shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jguidest://open?url=local%3A%2F%2Fnews.html")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shell.contents("news.html"), shell.url(0));
        assertEquals(0, shell.main.getTabHost().getCurrentTab());

        shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jguidest://open?url=https%3A%2F%2Fapp-host.example%2Fja%2Ftop%2F")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app-host.example/ja/top/", shell.url(0));
        // A site the whitelist does not name is not opened.
        shell.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jguidest://open?url=https%3A%2F%2Fwww.example.org%2F")));
        shadowOf(Looper.getMainLooper()).idle();
        // The tab kept its earlier page.
        assertEquals("https://app-host.example/ja/top/", shell.url(0));
    }

    @Test
    public void startFromANotificationOrLinkOpensItsUrl() {
        // Installs the contents, so the starts below begin with them in place.
        Html5Shell.start(null);
        // A notification intent at start opens its url in the first tab.
        Html5Shell tapped = Html5Shell.start(new Intent().putExtra("start_param", "FromNotification")
                .putExtra("url", "https://app-host.example/ja/news/5"));
        assertEquals("https://app-host.example/ja/news/5", tapped.url(0));
        Html5Shell other = Html5Shell.start(new Intent().putExtra("start_param", "FromNotification")
                .putExtra("url", "https://www.example.org/"));
        // A url the whitelist does not name falls back to the contents' index page.
        assertEquals(other.contents("index.html"), other.url(0));
        // A link intent at start opens its page as a later link would.
        Html5Shell linked = Html5Shell.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jguidest://open?url=local%3A%2F%2Fnews.html")));
        assertEquals(linked.contents("news.html"), linked.url(0));
    }

    @Test
    public void notificationTapOpensItsUrl() {
        Html5Shell shell = Html5Shell.start(null);
        // Delivered to the running activity, as a notification tap would be.
        shell.controller.newIntent(new Intent().putExtra("start_param", "FromNotification")
                .putExtra("url", "https://app-host.example/ja/news/3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app-host.example/ja/news/3", shell.url(0));
        // As with deep links, a site the whitelist does not name is not opened.
        shell.controller.newIntent(new Intent().putExtra("start_param", "FromNotification")
                .putExtra("url", "https://www.example.org/"));
        shadowOf(Looper.getMainLooper()).idle();
        // The tab kept the earlier notification's page.
        assertEquals("https://app-host.example/ja/news/3", shell.url(0));
    }
}
