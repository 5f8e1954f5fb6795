/*
 * Runs a foreground service that collects periodic fused location fixes and keeps them for upload.
 * onCreate sets up the shared uploader, the upload lock and, from Android O, a low-importance
 * notification channel. onStartCommand then shows the ongoing notification, goes foreground and
 * registers locationCallback. Each fix becomes a Geolocation that is broadcast to the UI, cached
 * as JSON in preferences and saved in Realm; when online, the save and an upload of pending points
 * run on a new thread under the lock. onDestroy unregisters the same callback object.
 */
package jp.lordarex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import app.geolocation.GeolocationUploader;

import e.a.util.AppPreferences;
import e.a.util.NetworkUtil;

import io.realm.Realm;

import java.util.Date;

import jp.dorrinia.jguidest.R;
import jp.lordarex.App;
import jp.lordarex.entity.Geolocation;
import jp.lordarex.ui.MainActivity;

/**
 * This service is created for fused marker, location and uploading point service.
 */
public class ForegroundService extends Service {

    /**
     * Tag name for logging.
     */
    public static final String TAG = ForegroundService.class.getSimpleName();

    /**
     * Shared uploader instance; pending points are uploaded through it.
     */
    public GeolocationUploader geolocationManager;

    /**
     * Monitor that makes the background save-and-upload threads run one at a time, so two quick
     * fixes never upload pending points at the same moment; the offline branch of
     * generateGeolocation writes outside it.
     */
    public Object lock;

    /**
     * Runs once per service instance, before onStartCommand, so the uploader and the lock exist
     * before any location callback can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize upload point manager
        geolocationManager = GeolocationUploader.instance;

        // Initialize the upload lock
        lock = new Object();

        // The channel must exist before startForeground posts a notification to it on Android O
        // and later; earlier versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PlatformVersion.isAtLeastO()) {
                String notificationChannelId = getString(R.string.foreground_service_channel_id);
                CharSequence channelName = getResources().getString(R.string.foreground_service_notification_channel);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(
                        notificationChannelId, channelName, importance);
                notificationChannel.setShowBadge(false);
                getSystemService(NotificationManager.class)
                        .createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android O nothing is started here: no notification, no foreground state and no
        // location updates, only START_STICKY.
        if (PlatformVersion.isAtLeastO()) {
            // Prepare pending intent
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // Each start cancels any earlier pending intent for this request and builds a new one.
            int flag = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, getResources().getString(R.string.foreground_service_channel_id));

            // Set content intent (Invoke when the notification is selected.
            builder.setContentIntent(pIntent);
            builder.setSmallIcon(R.mipmap.monochrome_icon);
            builder.setColor(ContextCompat.getColor(App.instance, R.color.colorAccent));
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setChannelId(getResources().getString(R.string.foreground_service_channel_id));
            builder.setContentTitle(getResources()
                    .getString(R.string.foreground_service_content_title));
            builder.setContentText(getResources()
                    .getString(R.string.foreground_service_content_text));
            // The channel id given to the builder matches the channel made in onCreate.
            Notification notification = builder.build();

            // Foreground
            startForeground(getResources().getInteger(R.integer.location_acquire_notification_id), notification);

            // Request location updating
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // The interval comes from an integer resource in milliseconds; balanced power accuracy
            // trades precision for battery.
            LocationRequest locationRequest = LocationRequest.create();

            /* Set the acquiring duration */
            long duration = getResources().getInteger(R.integer.location_acquire_duration);
            locationRequest.setInterval(duration);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Request location update (a null looper means the calling thread's looper)
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest, locationCallback, null);
        }

        // If the system kills the service, it recreates it and calls onStartCommand again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }


    /**
     * Removing updates with the same callback object that was registered is what stops further
     * fixes once the service ends.
     */
    @Override
    public void onDestroy() {
        // Stopped by itself or by the system: the fused provider stops calling back.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    /**
     * Callback of Location manager
     */
    public LocationCallback locationCallback = new LocationCallback() {
        // Runs on the looper of the thread that registered it, the service's main thread.
        @Override
        public void onLocationResult(LocationResult result) {
            // Stop this service when location function is disabled
            if (!AppPreferences.getBoolean("locationIsGranted")) {
                // true also removes the ongoing notification; stopSelf then leads to onDestroy,
                // which unregisters this callback.
                stopForeground(true);
                stopSelf();
                return;
            }

            // A result can hold several fixes; only the newest one is kept.
            Location location = result.getLastLocation();
            generateGeolocation(location);
        }
    };

    /**
     * Process geolocation(Generate geolocation from location, arrange parameters, save)
     *
     * @param location OS acquired location
     */
    @SuppressLint("ApplySharedPref")
    private void generateGeolocation(Location location) {
        // Compile geolocation from the OS acquired location
        Geolocation geolocation = new Geolocation();
        geolocation.setAcquiredDatetime(new Date());
        geolocation.setLatitude(location.getLatitude());
        geolocation.setLongitude(location.getLongitude());
        geolocation.setAltitude(location.getAltitude());
        // Going through Float.toString keeps the float's short decimal form: 1.1f becomes 1.1,
        // where a plain widening would give 1.100000023841858.
        geolocation.setSpeed(Double.parseDouble(Float.valueOf(location.getSpeed()).toString()));
        geolocation.setHAccuracy(Double.parseDouble(Float.valueOf(location.getAccuracy()).toString()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The vertical accuracy getter only exists from Android O, so older versions store
            // null.
            geolocation.setVAccuracy(Double.parseDouble(
                    Float.valueOf(location.getVerticalAccuracyMeters()).toString()));
        } else {
            geolocation.setVAccuracy(null);
        }

        // Notify the UI of the new position
        Intent intent = new Intent();
        // Coordinates travel as strings; UpdateLocationReceiver reads these two keys and passes
        // them on unchanged.
        intent.putExtra("GEOLOCATION_LAT_KEY", String.valueOf(geolocation.getLatitude()));
        intent.putExtra("GEOLOCATION_LON_KEY", String.valueOf(geolocation.getLongitude()));

        intent.setAction("jp.lordarex.UPDATE_LOCATION_ACTION");
        // Only receivers whose app holds this permission get the broadcast.
        getBaseContext().sendBroadcast(intent, "jp.lordarex.permission.LOCAL_BROADCAST");

        // The cache is written on the callback's thread before the Realm save, so it holds the
        // newest fix even when saving or uploading later fails.
        writeLastLocationCache(geolocation);

        if (NetworkUtil.isOnline()) {
            // The runnable captures the same geolocation object; copyToRealm leaves that object
            // unmanaged, so using it on another thread is fine.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Save and upload are inside one lock, so each upload sees every point saved
                    // by earlier threads.
                    synchronized (lock) {
                        // Save the geolocation as pending
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        realm.copyToRealm(geolocation);
                        realm.commitTransaction();
                        realm.close();

                        // start uploading
                        geolocationManager.uploadPending();
                    }
                }
            }).start();
        } else {
            // Save the geolocation as pending
            Realm realm = Realm.getDefaultInstance();
            // Offline, the point is only stored as pending; it waits for a later online fix, whose
            // upload sends every pending point.
            realm.beginTransaction();
            realm.copyToRealm(geolocation);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Save last location in cache.
     *
     * @param geolocation generated geolocation
     */
    @SuppressLint("ApplySharedPref")
    private void writeLastLocationCache(Geolocation geolocation) {
        // Gson writes the public fields of the entity as a JSON string.
        Gson gson = new Gson();
        // commit writes to storage synchronously and the lint warning about apply is suppressed on
        // this method.
        AppPreferences.getPreferences().edit().putString("lastLocation", gson.toJson(
                geolocation, Geolocation.class)).commit();

    }
}
