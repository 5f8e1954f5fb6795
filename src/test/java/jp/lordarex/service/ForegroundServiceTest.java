/*
 * Drives ForegroundService by handing fixes straight to its location callback, and checks where
 * each fix goes: the foreground notification and its channel, the page's JavaScript hook, the
 * stored preference, the Realm store, the upload thread, and the stop once the grant is gone.
 * RebootReceiver is checked to start the service after boot. Each test begins with an empty
 * Geolocation table and a stored userData and location grant set by noStoredFixes. A test that
 * needs another state overrides it after that.
 */
package jp.lordarex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import app.ui.WebViewFragmentTest;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationResult;

import e.a.util.AppPreferences;

import io.realm.Realm;

import java.util.Collections;
import java.util.List;

import jp.lordarex.AppTestRunner;
import jp.lordarex.RebootReceiver;
import jp.lordarex.WebShell;
import jp.lordarex.entity.Geolocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The location service and its start at boot.
 */
@RunWith(AppTestRunner.class)
public class ForegroundServiceTest {

    @Before
    public void noStoredFixes() {
        // Fixes left in the default Realm by an earlier test would throw off the counts that
        // stored() returns.
        Realm.getDefaultInstance().where(Geolocation.class).findAll().deleteAllFromRealm();
        // The page stores its userData before the service runs.
        AppPreferences.putString("userData", "{\"login_type\":\"google\",\"device_type\":\"android\"}");
        // With this flag false, a delivered fix stops the service instead, as
        // fixWithoutTheGrantStopsTheService shows.
        AppPreferences.putBoolean("locationIsGranted", true);
        // Play services read the app's metadata once and keep it: read it now, on this test's
        // thread, and not on their own thread after the test has ended.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    /**
     * Calls the service's callback directly, as the fused provider would, with a result holding
     * one location. The service need not have been started for this.
     */
    static void deliver(ForegroundService service, double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        service.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * A fresh query on each call, so polling it inside await sees fixes that the upload thread
     * wrote in the meantime.
     */
    static List<Geolocation> stored() {
        return Realm.getDefaultInstance().where(Geolocation.class).findAll();
    }

    @Test
    public void serviceRunsInTheForegroundOnItsChannel() {
        // Both create and a start command are run, as the system would run them on startService,
        // before the foreground state is read.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("foreground_service", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("Location", manager.getNotificationChannel("foreground_service").getName());
    }

    @Test
    public void eachFixReachesThePageCacheAndStore() {
        // The shell supplies a page for the service to push the fix into; start() also marks the
        // entry terms as accepted.
        WebShell shell = WebShell.start();
        AppPreferences.putBoolean("isSendUpdateLocation", true);
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        // With the device offline, both fixes are expected to stay in the store, which gives the
        // count of two below.
        WebViewFragmentTest.setOnline(false);
        deliver(service, 35.1, 139.1);
        deliver(service, 35.2, 139.2);
        // The page update is posted to the main looper; idling runs it, so lastUrl shows the
        // second fix.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest fix shows as the last loaded URL: 35.2,139.2 replaced 35.1,139.1, with
        // "timer" as the source.
        assertEquals("javascript:'__updateGeolocation' in window && __updateGeolocation(35.2,139.2,\"timer\")", shell.lastUrl());
        assertEquals(35.2, AppPreferences.getGeolocation().getLatitude(), 0);
        assertEquals(2, stored().size());
        // The first broadcast the app sent is expected to be the location update.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("jp.lordarex.UPDATE_LOCATION_ACTION", broadcast.getAction());
    }

    @Test
    public void onlineFixIsStoredAndTheUploadStopsWithoutCredentials() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        deliver(service, 35.3, 139.3);
        // The upload thread stores the fix and tries to send it under the lock; the fix stays.
        WebShell.await(() -> stored().size() == 1);
        // Holding the service's lock waits out an upload in progress, so the count is read after
        // the upload attempt and shows the fix was kept.
        synchronized (service.lock) {
            assertEquals(1, stored().size());
        }
    }

    @Test
    public void fixWithoutTheGrantStopsTheService() {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        // The grant is cleared after create, so the check made at delivery is what stops the
        // service.
        AppPreferences.putBoolean("locationIsGranted", false);
        deliver(service, 35.4, 139.4);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The fix is not stored once the service has stopped itself.
        assertEquals(0, stored().size());
    }

    @Test
    public void bootStartsTheService() {
        Context app = RuntimeEnvironment.getApplication();
        // Calls the receiver directly with the boot action; the start is then read from the
        // application's queue of started services.
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ForegroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
