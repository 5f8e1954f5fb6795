/*
 * Starts ForegroundService for every broadcast it receives, without checking the action.
 * ContextCompat calls startForegroundService on Android O and later and startService before that.
 */
package jp.lordarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import jp.lordarex.service.ForegroundService;

public class RebootReceiver extends BroadcastReceiver {

    public static final String tag = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent foregroundServiceIntent = new Intent(context, ForegroundService.class);

        ContextCompat.startForegroundService(context, foregroundServiceIntent);
    }
}
