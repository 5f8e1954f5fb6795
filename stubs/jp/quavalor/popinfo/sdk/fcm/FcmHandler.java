package jp.quavalor.popinfo.sdk.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.quavalor.popinfo.sdk.PopinfoLocalBroadcastReceiver;
import jp.quavalor.popinfo.sdk.common.MessageUriProvider;
import jp.quavalor.popinfo.sdk.manager.SessionManager;
import jp.quavalor.popinfo.sdk.manager.SettingsManager;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class FcmHandler {
    private FcmHandler() {
    }

    /**
     * Stores a popinfo push (data keys title, content, url, category, type) in the message
     * provider, shows it while push is on, and tells the app.
     */
    public static void handleMessage(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!data.containsKey("title") && !data.containsKey("content")) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("type", data.getOrDefault("type", "push"));
        values.put("title", data.get("title"));
        values.put("content", data.get("content"));
        values.put("url", data.get("url"));
        values.put("category", data.getOrDefault("category", "default"));
        values.put("sent", now);
        values.put("read", 0);
        Uri row = context.getContentResolver().insert(MessageUriProvider.getMessagesUri(context), values);
        long id = row == null ? -1 : ContentUris.parseId(row);

        Intent open = new Intent(context, SessionManager.callback(context).updateMessageActivity(context))
                .putExtra("message_id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (SettingsManager.isPushEnabled(context)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("popinfo", "popinfo",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "popinfo")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("content"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, (int) id, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.notify("popinfo", (int) id, builder.build());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(PopinfoLocalBroadcastReceiver.ACTION_MESSAGE_RECEIVED).putExtra("message_id", id));
        SessionManager.callback(context).onReceivedPushMessage(context, open);
    }
}
