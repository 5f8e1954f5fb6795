package jp.quavalor.popinfo.sdk.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.common.SdkUtils;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class SessionManager {
    private SessionManager() {
    }

    /** The app's callback, named by its popinfo_callback setting, or the base one. */
    public static PopinfoBaseCallback callback(Context context) {
        String name = SdkUtils.getSetting(context, "popinfo_callback");
        if (name != null) {
            try {
                return (PopinfoBaseCallback) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                PLog.e(e);
            }
        }
        return new PopinfoBaseCallback();
    }

    /** Starts the SDK: issues this install's popinfo id once, reports it and sets the alarms. */
    public static void start(Context context) {
        String popinfoId = PreferenceStore.getPopinfoId(context);
        if (popinfoId == null) {
            popinfoId = UUID.randomUUID().toString();
            PreferenceStore.setPopinfoId(context, popinfoId);
        }
        PreferenceStore.setStarted(context);
        ReceiverSetup.scheduleDailyAlarm(context);
        ReceiverSetup.scheduleAliveCheck(context);
        callback(context).onGotPopinfoId(context, popinfoId);
    }

    /** Keeps the time the app was last in front, for the alive check. */
    public static void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                PreferenceStore.setLastAliveCheckTime(activity, System.currentTimeMillis());
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Keeps the push token and registers this install's user under it. */
    public static void setToken(Context context, String token) {
        PreferenceStore.setToken(context, token);
        String userId = PreferenceStore.getUserId(context);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            PreferenceStore.setUserId(context, userId);
        }
        callback(context).onTokenRegistered(context, userId);
    }

    public static String getUserId(Context context) {
        return PreferenceStore.getUserId(context);
    }

    public static boolean isSdkStarted(Context context) {
        return PreferenceStore.isStarted(context);
    }
}
