/*
 * Tests the popinfo SDK as the app uses it under Robolectric. That covers the application start,
 * which configures AppsFlyer and registers a PopinfoReceiver, and the receiver's work before and
 * after Popinfo.start. It also covers the job service's daily run, the message content provider,
 * PopinfoCallback, the Firebase token and push glue, and PopinfoCustomMessageView. Messages go in
 * and come out through the content resolver at MessageUriProvider's URI. Events are read from the
 * JSON queue stored in the popinfo_events preferences. TimersWebView is installed only for the
 * last test, through that test's Config.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;


import jp.co.seltazo.html5app.Html5Shell;
import jp.co.seltazo.html5app.MyFirebaseInstanceIDService;
import jp.co.seltazo.html5app.PopinfoCallback;
import jp.co.seltazo.html5app.PopinfoCustomMessageView;
import jp.co.seltazo.html5app.PopinfoGCMReceiver;
import jp.lordarex.AppTestRunner;
import jp.lordarex.service.MessagingServiceTest;
import jp.quavalor.popinfo.sdk.common.MessageUriProvider;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The application start, the popinfo SDK's receiver, job service, message provider and callback,
 * the Firebase glue and the custom message screen.
 */
@RunWith(AppTestRunner.class)
public class PopinfoSdkTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Counts the alarms held by the shadow AlarmManager, to tell whether the receiver scheduled
     * anything.
     */
    static int alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Parses the stored event queue; a missing queue reads as an empty array, so length() is then
     * 0.
     */
    static JSONArray events() throws Exception {
        return new JSONArray(app().getSharedPreferences("popinfo_events", Context.MODE_PRIVATE).getString("queue", "[]"));
    }

    /**
     * where is a raw SQL selection; null selects every message.
     */
    static Cursor messages(String where) {
        return app().getContentResolver().query(MessageUriProvider.getMessagesUri(app()), null, where, null, null);
    }

    /**
     * Inserts through the provider, so provider-side values such as created are filled in as they
     * would be for the SDK.
     */
    static void insert(String title, String category, long sent) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("category", category);
        values.put("sent", sent);
        app().getContentResolver().insert(MessageUriProvider.getMessagesUri(app()), values);
    }

    @Test
    public void applicationStartsPopinfoAndAppsFlyer() {
        // The application's onCreate has already run when the test begins, so these values come
        // from its AppsFlyer set-up.
        assertEquals("example-dev-key", AppsFlyerLib.getInstance().devKey);
        assertEquals("000000000000", AppsFlyerLib.getInstance().gcmSenderId);
        assertNotNull(AppsFlyerLib.getInstance().conversionListener);
        // The receiver must be registered at run time for the Wi-Fi scan-result action.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(r ->
                r.getBroadcastReceiver() instanceof PopinfoReceiver
                        && r.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void receiverWorksOnlyOnceTheSdkStarted() throws Exception {
        // Before Popinfo.start, a boot broadcast must schedule nothing.
        new PopinfoReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, alarms());
        Popinfo.start(app());
        // A baseline, so that only alarms added by the receiver's boot handling are counted.
        int started = alarms();
        new PopinfoReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms() > started);
        // Exactly two broadcasts with the SDK's action prefix are expected by this point.
        assertEquals(2, shadowOf(app()).getBroadcastIntents().stream().filter(i ->
                i.getAction().startsWith("jp.quavalor.popinfo.sdk.action.")).count());

        // An install-referrer intent becomes an event whose params carry the raw referrer string.
        new PopinfoReceiver().onReceive(app(), new Intent(PopinfoReceiver.ACTION_INSTALL_REFERRER).putExtra("referrer", "utm_source=shop"));
        // The newest event is the last element of the queue.
        JSONObject event = events().getJSONObject(events().length() - 1);
        assertEquals("_install.referrer", event.getString("name"));
        assertEquals("utm_source=shop", event.getJSONObject("params").getString("referrer"));
    }

    @Test
    public void jobServiceDoesTheDailyWork() {
        // Three messages with sent values 1000, 1001 and 1002.
        for (int i = 0; i < 3; i++) {
            insert("news " + i, "news", 1000 + i);
        }
        // With a limit of two, the daily run is expected to keep two of the three messages, with
        // news 2 listed first.
        app().getSharedPreferences("popinfo_settings", Context.MODE_PRIVATE).edit().putInt("message_limit", 2).commit();
        PopinfoJobService service = Robolectric.buildService(PopinfoJobService.class).create().get();
        // onHandleWork is called directly with the daily alarm's action, without going through the
        // work queue.
        service.onHandleWork(new Intent("jp.quavalor.popinfo.sdk.action.DAILY_ALARM"));
        assertTrue(PreferenceStore.getLastSyncTime(app()) > 0);
        try (Cursor left = messages(null)) {
            assertEquals(2, left.getCount());
            left.moveToFirst();
            assertEquals("news 2", left.getString(left.getColumnIndex("title")));
        }
    }

    @Test
    public void messageProviderStoresUpdatesAndDeletes() {
        insert("hello", "default", 5000);
        try (Cursor c = messages("title='hello'")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // created was not part of the insert, so the provider filled it in.
            assertTrue(c.getLong(c.getColumnIndex("created")) > 0);
            String id = c.getString(c.getColumnIndex("_id"));
            // Marks the row read through the provider's static helper; the read=1 query must then
            // find it.
            PopinfoMessageProvider.updateReadFlag(app(), id, 1);
        }
        try (Cursor c = messages("read=1")) {
            assertEquals(1, c.getCount());
        }
        // Deleting with a bound argument removes the only row, which leaves the table empty.
        app().getContentResolver().delete(MessageUriProvider.getMessagesUri(app()), "title=?", new String[]{"hello"});
        try (Cursor c = messages(null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void callbackTakesTheIdToThePageAndTheLocationToAnEvent() throws Exception {
        // Html5Shell supplies a page for the callback to report the popinfo id into.
        Html5Shell shell = Html5Shell.start(null);
        Popinfo.start(app());
        // The id reaches the first tab's page through a guarded JavaScript call, so a page without
        // the hook ignores it.
        assertEquals("javascript:applican.popinfo._onGotPopinfoId && applican.popinfo._onGotPopinfoId('"
                + Popinfo.getPopinfoId(app()) + "')", shell.url(0));
        Location location = new Location("gps");
        location.setLatitude(33.59);
        location.setLongitude(130.40);
        location.setAccuracy(10f);
        location.setVerticalAccuracyMeters(3f);
        // Accuracies of 10f and 3f are expected as the strings 10.0 and 3.0 in the newest event's
        // params.
        new PopinfoCallback().onUpdateLocation(app(), location);
        JSONObject params = events().getJSONObject(events().length() - 1).getJSONObject("params");
        assertEquals("10.0", params.getString("horizontalAccuracy"));
        assertEquals("3.0", params.getString("verticalAccuracy"));
    }

    @Test
    public void firebaseGlueRegistersTokensAndStoresPushes() throws Exception {
        Html5Shell shell = Html5Shell.start(null);
        // onTokenRefresh is called directly; the SDK's token must then equal the one
        // FirebaseInstanceId holds.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Popinfo.getToken(app()));
        // The first tab's last URL must carry the SDK's user id.
        assertTrue(shell.url(0).contains(Popinfo.getUserId(app())));

        Bundle push = new Bundle();
        push.putString("title", "Coupon");
        push.putString("content", "10% off today");
        // This push has only title and content and no notification keys, and it goes to the app's
        // own MessagingService. It is still expected to be stored as a message and shown as one
        // notification.
        MessagingServiceTest.delivered().onMessageReceived(new RemoteMessage(push));
        try (Cursor c = messages("title='Coupon'")) {
            assertEquals(1, c.getCount());
        }
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());

        // A GCM registration intent must hand its token both to AppsFlyer's uninstallToken and to
        // Popinfo.
        new PopinfoGCMReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "gcm-token-1"));
        assertEquals("gcm-token-1", AppsFlyerLib.getInstance().uninstallToken);
        assertEquals("gcm-token-1", Popinfo.getToken(app()));
    }

    /** WebView whose process-wide timers are seen paused or running. */
    @Implements(WebView.class)
    public static class TimersWebView extends ShadowWebView {
        /**
         * Static because pauseTimers and resumeTimers act on all WebViews at once, not on a single
         * view.
         */
        static boolean paused;

        @Implementation
        protected void pauseTimers() {
            paused = true;
        }

        @Implementation
        protected void resumeTimers() {
            paused = false;
        }
    }

    @Test
    @Config(shadows = TimersWebView.class)
    public void customMessageScreenShowsThePushAndPausesTimersWithIt() {
        insert("Opening hours", "default", 7000);
        long id;
        try (Cursor c = messages("title='Opening hours'")) {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }
        // The screen takes the message's _id as a long extra, as a push tap would pass it.
        Intent open = new Intent(app(), PopinfoCustomMessageView.class).putExtra("message_id", id);
        ActivityController<PopinfoCustomMessageView> controller = Robolectric.buildActivity(PopinfoCustomMessageView.class, open)
                .setup().pause();
        assertTrue(TimersWebView.paused);
        PopinfoCustomMessageView screen = controller.resume().get();
        assertFalse(TimersWebView.paused);
        // The message is shown through loadDataWithBaseURL, so its title appears in the HTML data.
        assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("Opening hours"));
        // Opening the message marks it read.
        try (Cursor c = messages("read=1")) {
            assertEquals(1, c.getCount());
        }
    }
}
