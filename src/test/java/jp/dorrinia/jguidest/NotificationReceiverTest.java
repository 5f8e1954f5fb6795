/*
 * Checks local notifications end to end. The page schedules them through the shell's bridge, which
 * stores them as a JSON array in the localNotification preference and sets one alarm for each. The
 * receiver then turns a due alarm into a shown notification and re-arms the rest. Fire dates are
 * in seconds since the epoch while alarm times are in milliseconds, hence the factors of 1000. The
 * boot test feeds a stored array straight to the receiver, and the last test checks the next-time
 * rule of computeRepeatSec on its own.
 */
package jp.dorrinia.jguidest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import jp.co.seltazo.html5app.Html5Shell;
import jp.co.seltazo.html5app.WebActivityTest;
import jp.common.util.AppUtil;
import jp.lordarex.AppTestRunner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications the page schedules, shown when due, repeated, and kept over a reboot.
 */
@RunWith(AppTestRunner.class)
public class NotificationReceiverTest {

    static void schedule(Html5Shell shell, String notification) {
        // Sends the JSON notification to the bridge's localNotification/schedule handler, as the
        // page would.
        WebActivityTest.send(shell, "localNotification/schedule", notification);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Reads the alarms held by the application's shadow AlarmManager.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }

    @Test
    public void scheduledNotificationsAreShownAndRepeated() throws Exception {
        Html5Shell shell = Html5Shell.start(null);
        long now = System.currentTimeMillis() / 1000;
        schedule(shell, "{\"alertId\":1,\"fireDate\":" + (now + 60) + ",\"alertBody\":\"Sale today\",\"uri\":\"https://app-host.example/sale\"}");
        schedule(shell, "{\"alertId\":2,\"fireDate\":" + (now + 120) + ",\"alertBody\":\"Daily tip\",\"uri\":\"\",\"repeatInterval\":\"day\"}");
        assertEquals(2, new JSONArray(AppUtil.getPref(shell.main, "localNotification")).length());
        assertEquals(2, alarms().size());
        // The first alarm is due at its fire date in milliseconds: a fire date of now + 60 seconds
        // gives (now + 60) * 1000.
        assertEquals((now + 60) * 1000, alarms().get(0).getTriggerAtMs());

        // The first alarm fires: its notification is shown, the repeating one re-armed with its own text.
        Intent due = shadowOf(alarms().get(0).operation).getSavedIntent();
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), due);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale today", shadowOf(shown).getContentText());
        // Tapping the notification would start MainActivity with the stored URI as its url extra.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app-host.example/sale", tap.getStringExtra("url"));
        assertEquals("FromNotification", tap.getStringExtra("start_param"));

        // The fired one-off notification is removed from the stored array, which leaves only alert
        // 2.
        JSONArray left = new JSONArray(AppUtil.getPref(shell.main, "localNotification"));
        assertEquals(1, left.length());
        assertEquals(2, left.getJSONObject(0).getInt("alertId"));
        // The newest alarm is the re-armed one. Its fire date is still ahead, so computeRepeatSec
        // returns it unchanged and the trigger is (now + 120) * 1000.
        ShadowAlarmManager.ScheduledAlarm repeat = alarms().get(alarms().size() - 1);
        assertEquals(AppUtil.computeRepeatSec("day", (int) (now + 120)) * 1000, repeat.getTriggerAtMs());
        assertEquals("Daily tip", shadowOf(repeat.operation).getSavedIntent().getStringExtra("alertBody"));
    }

    @Test
    public void bootReArmsFutureAndRepeatingNotifications() {
        long now = System.currentTimeMillis() / 1000;
        // Three stored notifications: one still ahead, one in the past without repeat, and one in
        // the past that repeats daily.
        AppUtil.setPref(RuntimeEnvironment.getApplication(), "localNotification", "[{\"alertId\":5,\"fireDate\":" + (now + 600)
                + ",\"alertBody\":\"Later\",\"uri\":\"\",\"repeatInterval\":\"\"},{\"alertId\":6,\"fireDate\":"
                + (now - 600) + ",\"alertBody\":\"Past\",\"uri\":\"\",\"repeatInterval\":\"\"},{\"alertId\":7,\"fireDate\":"
                + (now - 600) + ",\"alertBody\":\"Every day\",\"uri\":\"\",\"repeatInterval\":\"daily\"}]");
        // A boot-completed intent makes the receiver re-arm from the stored array. The past
        // one-off alert 6 gets no alarm, which leaves two.
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms().size());
        assertEquals("Later", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("alertBody"));
        // A repeat that has fired before goes on at its next time.
        assertEquals("Every day", shadowOf(alarms().get(1).operation).getSavedIntent().getStringExtra("alertBody"));
        // Ten minutes ago plus one day of 86400 seconds is the first daily time after now, so the
        // trigger is (now - 600 + 86400) * 1000.
        assertEquals((now - 600 + 86400) * 1000, alarms().get(1).getTriggerAtMs());
    }

    @Test
    public void repeatComputationGivesTheNextTimeAfterNow() {
        long now = System.currentTimeMillis() / 1000;
        // The start is three days and 100 seconds before now, so the daily step must be taken four
        // times to pass now.
        int start = (int) (now - 3 * 86400 - 100);
        long next = AppUtil.computeRepeatSec("daily", start);
        // Four days after the start is now + 86300, the first daily time after now.
        assertEquals(start + 4 * 86400L, next);
        // An hourly repeat lands after now and no later than now + 3600.
        assertTrue(AppUtil.computeRepeatSec("hour", start) > now);
        assertTrue(AppUtil.computeRepeatSec("hour", start) <= now + 3600);
        Calendar month = Calendar.getInstance();
        // start * 1000L multiplies as long, since an int product of seconds and 1000 would
        // overflow.
        month.setTimeInMillis(start * 1000L);
        month.add(Calendar.MONTH, 1);
        // Monthly repeats follow calendar months, so one month after a start three days ago is
        // already ahead of now.
        assertEquals(month.getTimeInMillis() / 1000, AppUtil.computeRepeatSec("month", start));
        // An interval name the method does not know gives 0.
        assertEquals(0, AppUtil.computeRepeatSec("fortnight", start));
        // A first time still ahead is kept as it is.
        assertEquals(now + 500, AppUtil.computeRepeatSec("week", (int) (now + 500)));
    }
}
