/*
 * Handles Firebase Cloud Messaging callbacks. An incoming message is shown as a system
 * notification only when the notificationIsGranted preference is set and the message carries a
 * notification payload; tapping it opens SplashActivity with the data payload's url as an extra. A
 * new registration token creates the notification channel on Android O and later and, when
 * notifications are granted, is stored in preferences and sent to the API. Both callbacks use the
 * firebase_notification_id string resource as the channel id.
 */
package jp.lordarex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.api.ApiClient;
import app.types.PermissionType;
import e.a.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import jp.dorrinia.jguidest.R;
import jp.lordarex.App;
import jp.lordarex.ui.SplashActivity;

/**
 * Service of listen firebase(message and token)
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Tag name for logging.
     */
    public static final String TAG = MessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With the preference off, every message is dropped and nothing is shown.
        if (AppPreferences.getBoolean("notificationIsGranted")) {
            // Message received!!
            Map<String, String> notificationData = new HashMap<>();

            // With an empty data map the url key is never put, so the extra added below is null.
            if (remoteMessage.getData().size() > 0) {
                // data payloads info processing
                // set the url value
                notificationData.put(getString(R.string.notification_url), remoteMessage.getData().get(getString(R.string.notification_url)));
            }

            // A message that only has a data payload produces no notification at all.
            if (null != remoteMessage.getNotification()) {
                // Notification payloads message
                // Set additional values
                notificationData.put(getString(R.string.notification_title), remoteMessage.getNotification().getTitle());
                // The resource name is spelled this way; the put here and the get below must use
                // the same name.
                notificationData.put(getString(R.string.notificaation_message), remoteMessage.getNotification().getBody());

                Intent mIntent = new Intent(this, SplashActivity.class);
                mIntent.putExtra(getString(R.string.notification_url), notificationData.get(getString(R.string.notification_url)));

                // CLEAR_TOP brings an existing SplashActivity to the front and closes the
                // activities above it instead of stacking a new one.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets the pending intent fire only once. The request code keeps it
                // apart from the app's other pending intents; FLAG_UPDATE_CURRENT puts this
                // message's url into a pending intent that an earlier message left.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, PermissionType.FCM.code, mIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // Channel id that the channel created below also uses, so the notification is
                // posted to that channel.
                String id = App.instance.getResources().getString(R.string.firebase_notification_id);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);

                builder.setSmallIcon(R.mipmap.monochrome_icon);
                builder.setColor(ContextCompat.getColor(App.instance, R.color.colorAccent));
                builder.setContentTitle(notificationData.get(getString(R.string.notification_title)));
                builder.setContentText(notificationData.get(getString(R.string.notificaation_message)));
                // The notification is dismissed when the user taps it.
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // On Android O and later a notification is not shown unless its channel exists, so
                // the channel is created before notify; creating an existing one again is allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Check is this OREO or above? Make channel
                    NotificationChannel notificationChannel = new NotificationChannel(
                            id,
                            getString(R.string.firebase_notification_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT);

                    App.instance.getSystemService(NotificationManager.class)
                            .createNotificationChannel(notificationChannel);
                }

                // The notification id is a fixed integer resource, so each new message replaces
                // the one before instead of adding another.
                notificationManager.notify(
                        App.instance.getResources().getInteger(R.integer.firebase_notification_id),
                        builder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Make channel (O OS or above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a notification channel
            NotificationChannel channel = new NotificationChannel(
                    getResources().getString(R.string.firebase_notification_id),
                    getResources().getString(R.string.firebase_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );

            // Same channel id and name as onMessageReceived, but with high importance.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Without the preference, the token is neither stored nor sent.
        if (AppPreferences.getBoolean("notificationIsGranted")) {
            // Set values to Preferences
            AppPreferences.putString("registrationToken", token);
            // The flag is stored together with the token before the API call is made.
            AppPreferences.putBoolean("shouldSendToken", true);

            // Send the token to the API
            ApiClient.getInstance().sendToken();
        }
    }
}
