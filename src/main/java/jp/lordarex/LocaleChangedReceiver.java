/*
 * Re-creates the app's two notification channels when the device locale changes, so their
 * user-visible names follow the new language. Calling createNotificationChannel with an existing
 * id updates that channel's name instead of adding another channel. The push channel uses default
 * importance. The foreground-service channel uses low importance with badges turned off.
 */
package jp.lordarex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

public class LocaleChangedReceiver extends BroadcastReceiver {

    public static final String tag = LocaleChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored. Versions before O are also skipped, since notification
        // channels exist only from Android O.
        if (Intent.ACTION_LOCALE_CHANGED.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = App.appContext.getResources();
            /**
             * 通知チャネルの作成
             * 言語切り替え時にチャネル名を現在の言語で上書きする
             */
            CharSequence name = resources.getString(jp.dorrinia.jguidest.R.string.firebase_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(
                    resources.getString(jp.dorrinia.jguidest.R.string.firebase_notification_id),
                    name,
                    importance
            );
            App.appContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);

            /**
             * 常駐サービス用の通知チャネルの作成
             */
            name = resources.getString(jp.dorrinia.jguidest.R.string.foreground_service_notification_channel);
            // Low importance and no badge keep the persistent service notification quiet.
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(
                    resources.getString(jp.dorrinia.jguidest.R.string.foreground_service_channel_id),
                    name,
                    importance
            );
            channel.setShowBadge(false);
            App.appContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
