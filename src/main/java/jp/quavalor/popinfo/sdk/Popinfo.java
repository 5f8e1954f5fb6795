/*
 * Static entry point of the SDK. Apart from the two version getters, which return constants, each
 * public method forwards to an internal manager, store or handler and returns its result
 * unchanged. start must run before PopinfoReceiver does anything, since that receiver drops every
 * broadcast until SessionManager reports the SDK started. FCM messages and tokens are handed in
 * through fcmMessageHandler and setToken.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.manager.ReceiverManager;
import jp.quavalor.popinfo.sdk.manager.SessionManager;

public final class Popinfo {
    /**
     * Private constructor, because the class has only static members and is not instantiated.
     */
    private Popinfo() {
    }

    /**
     * SDK初期化処理を行います。
     *
     * @param context Context
     */
    public static void start(final Context context) {
        SessionManager.start(context);
    }

    /**
     * (Application Lifecycle処理の登録)
     *
     * @param application Application instance.
     */
    public static void registerLifecycleCallbacks(final Application application) {
        SessionManager.registerLifecycleCallbacks(application);
    }

    public static void registerPopinfoReceiver(final Application application) {
        ReceiverManager.registerPopinfoReceiver(application);
    }

    /**
     * (Broadcast Receiverの登録)
     */
    public static void registerReceiver(final Context context,
                                        final PopinfoLocalBroadcastReceiver receiver) {
        // Registration goes through one shared hub instance. unregisterReceiver passes only the
        // context, with no receiver.
        jp.quavalor.popinfo.sdk.broadcast.LocalBroadcastHub.getInstance().register(context, receiver);
    }

    /**
     * (Broadcast Receiverの登録を解除します)
     */
    public static void unregisterReceiver(final Context context) {
        jp.quavalor.popinfo.sdk.broadcast.LocalBroadcastHub.getInstance().unregister(context);
    }

    /**
     * FCMの配信メッセージを渡します。
     */
    public static void fcmMessageHandler(final Context context, final RemoteMessage message) {
        jp.quavalor.popinfo.sdk.fcm.FcmHandler.handleMessage(context, message);
    }

    /**
     * FCM生成Tokenを渡します。
     */
    public static void setToken(final Context context, final String token) {
        SessionManager.setToken(context, token);
    }

    /**
     * 任意のイベントを計測します。
     */
    public static boolean trackEvent(final Context context,
                                     final String eventName,
                                     final List<PopinfoEventItem> params) {
        return EventTracker.trackEvent(context, eventName, params);
    }

    public static int getVersionCode() {
        // Numeric form of the version returned by getVersionName: 401 for 4.0.1.
        return 401;
    }

    public static String getVersionName() {
        // Builds the string 4.0.1.
        return String.format("%d.%d.%d", 4, 0, 1);
    }

    /**
     * Read from PreferenceStore, like getPopinfoId, while getUserId goes through SessionManager.
     */
    public static String getToken(final Context context) {
        return PreferenceStore.getToken(context);
    }

    public static String getUserId(final Context context) {
        return SessionManager.getUserId(context);
    }

    public static String getPopinfoId(final Context context) {
        return PreferenceStore.getPopinfoId(context);
    }
}
