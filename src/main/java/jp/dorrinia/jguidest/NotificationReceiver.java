/*
 * Schedules and shows local notifications from a JSON list saved in the "localNotification"
 * preference. createAlarmIntent builds a broadcast back to this receiver that is keyed by alert ID
 * and carries the body and URI. On BOOT_COMPLETED, onReceive re-arms each saved entry whose next
 * time is still ahead. Any other broadcast is treated as a fired alarm: it posts a notification
 * that opens MainActivity, then rewrites the saved list, re-arming repeating entries and dropping
 * spent ones.
 */
package jp.dorrinia.jguidest;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.common.util.AppUtil;

/**
 * ローカル通知受信レシーバー
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * The alert ID is also the request code. Extras are not part of PendingIntent matching, so
     * intents with the same ID match even when body and URI differ, which lets cancel find an
     * alarm set earlier.
     */
    private PendingIntent createAlarmIntent(Context context, int alertId, String alertBody, String uri) {

        // Notificationを発行するメソッドを呼び出すIntentを生成
        Intent intent = new Intent(context, NotificationReceiver.class);
        // IntentにNotificationに必要な情報をセット
        intent.putExtra("alertId", alertId);
        intent.putExtra("alertBody", alertBody);
        intent.putExtra("uri", uri);
        return PendingIntent.getBroadcast(context, alertId, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Alarms set with AlarmManager do not survive a reboot, so this branch re-arms the saved
        // list. Every other action, including the action-less intents built by createAlarmIntent,
        // goes to the notification branch.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            // 起動時にタイマーをかける処理です

            try {
                // 通知JSONの読み込み
                String jsonStr = AppUtil.getPref(context, "localNotification");
                JSONArray jsonNotifyList = null;
                // A missing, empty or unparseable string leaves the list null, and nothing is
                // re-armed.
                if (jsonStr != null && jsonStr.length() > 0) {
                    try {
                        jsonNotifyList = new JSONArray(jsonStr);
                    }
                    catch (Exception e) {}
                }

                if (jsonNotifyList != null) {
                    int max = jsonNotifyList.length();
                    for (int i = 0; i < max; i++) {
                        JSONObject jsonObj = jsonNotifyList.getJSONObject(i);
                        // getInt throws on a missing or non-numeric key, and the outer catch then
                        // abandons the remaining entries.
                        int alertId = jsonObj.getInt("alertId");
                        // fireDate is in Unix seconds, as the comparison with
                        // currentTimeMillis()/1000 below shows.
                        int fireDate = jsonObj.getInt("fireDate");

                        // 一度アラームを止める
                        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // Body and URI can be null here because only the ID-keyed match matters
                        // for cancelling.
                        PendingIntent pt = createAlarmIntent(context, alertId, null, null);
                        am.cancel(pt);
                        // Cancelling the PendingIntent itself ensures that the next getBroadcast
                        // builds a fresh one carrying the new extras instead of returning the old
                        // one.
                        pt.cancel();

                        // 繰り返しの通知は、日時が過ぎていても次回の日時で設定し直す
                        long repeatDate = AppUtil.computeRepeatSec(jsonObj.optString("repeatInterval"), fireDate);
                        // computeRepeatSec gives a next time in seconds; a value of 0 or below
                        // falls back to fireDate. For example, a one-shot entry with fireDate 1000
                        // and an empty repeatInterval is re-armed at 1000 only if that is still
                        // ahead, and otherwise it is skipped.
                        long nextDate = repeatDate > 0 ? repeatDate : fireDate;
                        // Intentを再生成
                        if (nextDate > (int)(System.currentTimeMillis()/1000)) {
                            String alertBody = jsonObj.getString("alertBody");
                            String uri = jsonObj.getString("uri");
                            // アラームの設定
                            pt = createAlarmIntent(context, alertId, alertBody, uri);
                            // RTC_WAKEUP takes wall-clock milliseconds, hence the ×1000, and it
                            // can wake the device.
                            am.set(AlarmManager.RTC_WAKEUP, nextDate*1000L, pt);
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
        else {
            // アラーム発生時の処理です

            String alertBody = intent.getStringExtra("alertBody");
            // Defaults to 0 when the extra is absent.
            int alertId = 0;
            try {
                alertId = intent.getIntExtra("alertId", 0);
            }
            catch (Exception e) {}

            try {
                // The notification ID is the current Unix second, so two alarms posted within the
                // same second share an ID and the later one replaces the earlier.
                int notifyId = (int)(System.currentTimeMillis()/1000);
                NotificationManager notificationMgr =
                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = new Notification(R.drawable.ic_push, alertBody, System.currentTimeMillis());

                // クリック時のIntent発行情報を設定
                Intent notifyResultIntent = new Intent(context, MainActivity.class);
                // A separate action per alert ID keeps the content intents of different alerts
                // distinct, because extras alone do not distinguish PendingIntents.
                String alertAction = "ALERT_" + Integer.toString(alertId);
                notifyResultIntent.setAction(alertAction);
                // If MainActivity is already in the task, the activities above it are cleared
                // instead of a new copy being stacked.
                notifyResultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyResultIntent.putExtra("start_param", "FromNotification");

                // urlがあればセット
                String uri = null;
                try {
                    uri = intent.getStringExtra("uri");
                } catch (Exception e) {}
                // The extra is set even when the URI is null.
                notifyResultIntent.putExtra("url", uri);

                // UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
                // extras.
                PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, notifyResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Notificationのセット内容の変更
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_push);  // 領域内のアイコン画像
                if (alertBody != null) {
                    builder.setContentText(alertBody);           // 表示メッセージ
                }
                // 領域上段のタイトル表示
                builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
                builder.setWhen(System.currentTimeMillis());
                // Intent発行情報をセット
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                // Channels are required from API 26. Creating a channel whose ID already exists is
                // allowed, so doing it on every alarm does no harm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationMgr.createNotificationChannel(new NotificationChannel("local_notification",
                            context.getString(R.string.local_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                    builder.setChannelId("local_notification");
                }
                notificationMgr.notify(notifyId, builder.build());

                // 保存済み通知JSONの更新
                // 通知JSONの読み込み
                String jsonStr = AppUtil.getPref(context, "localNotification");
                // Starts empty and collects only the entries to keep; the stored string is then
                // replaced by it.
                JSONArray jsonNotifyList = new JSONArray();
                JSONArray jsonOldList = null;
                if (jsonStr != null && jsonStr.length() > 0) {
                    try {
                        jsonOldList = new JSONArray(jsonStr);
                    }
                    catch (Exception e) {}
                }
                if (jsonOldList != null) {

                    // 次回の繰り返しアラームをセット
                    int numNotifys = jsonOldList.length();
                    for (int i = 0; i < numNotifys; i++) {
                        JSONObject jsonObj = jsonOldList.getJSONObject(i);
                        int jsonAlertId = jsonObj.getInt("alertId");
                        int jsonFireDate = jsonObj.getInt("fireDate");
                        // Current Unix seconds, compared with each entry's fireDate.
                        int curT = (int)(System.currentTimeMillis()/1000);
                        // getString throws if repeatInterval is missing; the outer catch then
                        // skips the rest, and the stored list is not rewritten.
                        String howOften = jsonObj.getString("repeatInterval");

                        // Becomes 1 when this entry is re-armed below, otherwise stays 0.
                        int way = 0;

                        // 周期繰り返しの場合は、次回用のアラームを登録する
                        long repeatIntervalSec = 0;
                        if (howOften != null && howOften.length() > 0) {

                            long computeSec = AppUtil.computeRepeatSec(howOften, jsonFireDate);
                            if (computeSec > 0) {
                                // Holds the next fire time in milliseconds, which set() below uses
                                // as an absolute RTC trigger.
                                repeatIntervalSec = computeSec*1000;    //msec
                                PendingIntent pt = createAlarmIntent(context, jsonAlertId, jsonObj.getString("alertBody"), jsonObj.getString("uri"));
                                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                                am.set(AlarmManager.RTC_WAKEUP, repeatIntervalSec, pt);
                                ++way;
                            }
                        }

                        // Kept are other alerts still in the future, plus any repeating entry
                        // re-armed above, including the one that just fired. Dropped are the fired
                        // one-shot alert and others whose time has passed. For example, when
                        // alertId 5 fires, a one-shot entry 5 is dropped while entry 7 at a future
                        // time is kept.
                        if ((alertId != jsonAlertId && jsonFireDate > curT) || way > 0) {
                            // 今回発行しなかったアラーム(指定以外) 、次回以降のアラーム は保存しておく
                            jsonNotifyList.put(jsonObj);
                        }
                    }

                    if (jsonNotifyList.length() > 0) {
                        AppUtil.setPref(context, "localNotification", jsonNotifyList.toString());
                    }
                    else {
                        // An empty string means no pending notifications, which the boot branch
                        // treats as nothing to re-arm.
                        AppUtil.setPref(context, "localNotification", "");
                    }
                }
            }
            catch (Exception e){
            }
        }

    }
}
