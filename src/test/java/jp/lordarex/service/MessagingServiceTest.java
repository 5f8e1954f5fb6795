/*
 * Tests MessagingService the way FCM reaches it: through the package manager's resolution of the
 * messaging event, with messages built from plain Bundles. It checks when a notification is posted
 * and that its tap intent carries the push URL. It checks that a new token is stored and sent to
 * the API server only with the notification grant. It checks that TokenRegistrar's two refresh
 * paths send a real token or an empty one, and that LocaleChangedReceiver renames both
 * notification channels. The token tests first call WebShell.jwt(), and the sent tokens are then
 * read from LocalServers.API.tokens under the stored uuid.
 */
package jp.lordarex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import e.a.util.AppPreferences;

import java.util.List;

import jp.lordarex.AppTestRunner;
import jp.lordarex.LocaleChangedReceiver;
import jp.lordarex.WebShell;
import jp.lordarex.ui.SplashActivity;

import app.token.TokenRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServers;

/**
 * Push messages and tokens, and the channel names after a locale change.
 */
@RunWith(AppTestRunner.class)
public class MessagingServiceTest {

    /**
     * Defaults to news item 7; tests that need a second, different message pass their own URL.
     */
    static RemoteMessage message(boolean withNotification) {
        return message(withNotification, "https://app-host.example/ja/news/7");
    }

    static RemoteMessage message(boolean withNotification, String url) {
        Bundle bundle = new Bundle();
        // The URL is a data entry, so it is present whether or not the message has a notification
        // part.
        bundle.putString("notification_url", url);
        // Without these gcm.n keys the message carries data only, which is the case that must post
        // nothing.
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "News");
            bundle.putString("gcm.n.body", "A new coupon");
        }
        return new RemoteMessage(bundle);
    }

    /** The one service that the package manager resolves for FCM's messaging event, as FCM starts it. */
    public static MessagingService delivered() throws ClassNotFoundException {
        // Limited to the app's own package, so the count assertion below catches a manifest that
        // registers no handler for the event or more than one.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("jp.dorrinia.jguidest");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, found.size());
        // The class is loaded by the resolved name, not assumed. The test therefore fails if the
        // manifest points at another class, and the cast below checks that it is a
        // MessagingService.
        Class<? extends Service> service = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        return (MessagingService) Robolectric.buildService(service).create().get();
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void notificationOpensTheSplashWithItsUrl() throws Exception {
        // With the grant set, only the message's content decides whether anything is posted.
        AppPreferences.putBoolean("notificationIsGranted", true);
        MessagingService service = delivered();
        service.onMessageReceived(message(false));
        // A data-only message posts nothing.
        assertEquals(0, shadowOf(notifications()).size());
        service.onMessageReceived(message(true));
        // The notification is expected under id 2.
        Notification posted = shadowOf(notifications()).getNotification(2);
        assertEquals("News", shadowOf(posted).getContentTitle());
        assertEquals("A new coupon", shadowOf(posted).getContentText());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app-host.example/ja/news/7", tap.getStringExtra("notification_url"));

        // A second message before the first was tapped: its notification opens its own url.
        service.onMessageReceived(message(true, "https://app-host.example/ja/news/8"));
        // Read again under the same id 2: the second message replaces the first, and its tap
        // intent must hold news/8 and not the first message's URL.
        posted = shadowOf(notifications()).getNotification(2);
        assertEquals("https://app-host.example/ja/news/8",
                shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification_url"));
    }

    @Test
    public void messageIsDroppedWithoutTheGrant() {
        // Built directly rather than through delivered(). notificationIsGranted is never set here,
        // so the message must be dropped.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(message(true));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        // Runs a first start's migration so a jwt and uuid are stored and the token upload can
        // reach the API server.
        WebShell.jwt();
        MessagingService service = delivered();
        // Without the notification grant, the token is neither stored nor sent.
        service.onNewToken("ignored-token");
        assertNull(AppPreferences.getString("registrationToken"));
        AppPreferences.putBoolean("notificationIsGranted", true);
        service.onNewToken("new-token");
        assertEquals("new-token", AppPreferences.getString("registrationToken"));
        // The upload runs in the background; await idles the main looper until the API server
        // holds the token under this device's uuid.
        WebShell.await(() -> "new-token".equals(LocalServers.API.tokens.get(AppPreferences.getString("uuid"))));
        // The pending-send flag must end up cleared after the upload.
        WebShell.await(() -> !AppPreferences.getBoolean("shouldSendToken"));
    }

    @Test
    public void refreshTokenAsksForATokenOnBothPaths() {
        WebShell.jwt();
        AppPreferences.putBoolean("notificationIsGranted", true);
        // The path called with false, with the grant set, fetches a token. Its value is not known
        // ahead of time, so it is read back once stored.
        new TokenRegistrar().refreshToken(false);
        WebShell.await(() -> AppPreferences.getString("registrationToken") != null);
        String token = AppPreferences.getString("registrationToken");
        WebShell.await(() -> token.equals(LocalServers.API.tokens.get(AppPreferences.getString("uuid"))));

        // The web-view path without the grant clears the token and sends an empty one.
        AppPreferences.putBoolean("notificationIsGranted", false);
        // The stored token is already cleared when this call returns, as the next assertion shows;
        // the empty upload arrives later.
        new TokenRegistrar().refreshToken(true);
        assertNull(AppPreferences.getString("registrationToken"));
        WebShell.await(() -> "".equals(LocalServers.API.tokens.get(AppPreferences.getString("uuid"))));
    }

    @Test
    public void localeChangeRenamesBothChannels() {
        // Switches the configuration to Japanese, after which the receiver must rename both
        // channels in that language.
        RuntimeEnvironment.setQualifiers("ja");
        Intent changed = new Intent(Intent.ACTION_LOCALE_CHANGED);
        new LocaleChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), changed);
        assertEquals("お知らせ", notifications().getNotificationChannel("firebase_notification").getName());
        assertEquals("位置情報", notifications().getNotificationChannel("foreground_service").getName());
        // Switching back checks that renaming works in both directions, not only away from the
        // default.
        RuntimeEnvironment.setQualifiers("en");
        new LocaleChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), changed);
        assertEquals("Notifications", notifications().getNotificationChannel("firebase_notification").getName());
        assertEquals("Location", notifications().getNotificationChannel("foreground_service").getName());
    }
}
