package jp.quavalor.popinfo.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.PopinfoReceiver;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class AlarmScheduler {
    private AlarmScheduler() {
    }

    /** At the given elapsed-realtime moment, broadcasts the action to the SDK's receiver. */
    public static void schedule(Context context, Long elapsedRealtimeAt, String action) {
        Intent intent = new Intent(action).setClass(context, PopinfoReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME, elapsedRealtimeAt, operation);
    }
}
