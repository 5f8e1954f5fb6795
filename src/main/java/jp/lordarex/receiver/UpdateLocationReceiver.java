package jp.lordarex.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.callbacks.Marker;
import app.types.SyncTrigger;

/**
 * Broadcast receiver which reacts on refresh GUI.
 */
public class UpdateLocationReceiver extends BaseBroadcastReceiver {
    /**
     * Class name(log)
     */
    public static final String TAG = UpdateLocationReceiver.class.getSimpleName();

    /**
     * Callback source
     */
    public Marker presenter;

    /**
     * Constructor
     *
     * @param marker Callback source. It implements onReceive callback.
     */
    public UpdateLocationReceiver(Marker marker) {
        presenter = marker;
    }

    /**
     * Receiver reacts on located geolocation. Send updated marker to WebView.
     *
     * @param context App base context
     * @param intent  Intent of receiver(Extra, action etc)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras must carry the keys ForegroundService sets. Values are strings from
        // String.valueOf(Double), e.g. "35.6812".
        Bundle bundle = intent.getExtras();

        // Get values from intent
        String lat = bundle.getString("GEOLOCATION_LAT_KEY");
        // A missing key gives null, which is passed on unchanged.
        String lon = bundle.getString("GEOLOCATION_LON_KEY");

        // Call marker(UI)
        presenter.sendGeolocationUpdate(lat, lon, SyncTrigger.TIMER.label);
    }
}
