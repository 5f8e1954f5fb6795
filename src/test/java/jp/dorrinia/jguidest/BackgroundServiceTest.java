/*
 * Drives the background service under Robolectric with the app sent to the background and a chosen
 * Wi-Fi network connected, then checks what appears on screen and what reaches the local log
 * server. Each test gets its service from onWifi. It then runs single checks through tick, or lets
 * onStartCommand run them. Popups are found by searching the window manager's views for a Yes
 * button. Shared preferences carry the daily popup count and the log upload flags between the test
 * and the service.
 */
package jp.dorrinia.jguidest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.co.seltazo.html5app.DatabaseHelper;
import jp.co.seltazo.html5app.Html5Shell;
import jp.common.util.AppUtil;
import jp.lordarex.AppTestRunner;
import jp.lordarex.WebShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.LocalServers;

/**
 * The Wi-Fi hotspot check with its popup, and the automatic log upload.
 */
@RunWith(AppTestRunner.class)
public class BackgroundServiceTest {

    /** The contents installed, the app in the background, and the device on the given Wi-Fi. */
    static BackgroundService onWifi(String ssid) {
        // Starting the shell's activity and then pausing and stopping it installs the contents but
        // leaves no activity in the foreground.
        Html5Shell shell = Html5Shell.start(null);
        shell.controller.pause().stop();
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // Cached importance makes the only process the shadow reports one that is not in the
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The shadow connection info carries the given SSID, so any read of the current connection
        // sees that network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // create() runs onCreate but not onStartCommand, so nothing is checked until a test calls
        // tick or onStartCommand.
        return Robolectric.buildService(BackgroundService.class).create().get();
    }

    static void tick(BackgroundService service) {
        // checkWifiAndNotify is private, so it is called by reflection. Idling the main looper
        // afterwards runs the UI work the check posts, such as adding the popup window.
        ReflectionHelpers.callInstanceMethod(service, "checkWifiAndNotify");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popups on the screen: windows with a Yes button. */
    static List<View> popups() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<>();
        // getViews lists every view added through the window manager; windows without a Yes button
        // are skipped.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (button(window, "Yes") != null) {
                popups.add(window);
            }
        }
        return popups;
    }

    /**
     * Depth-first search of a view tree for a Button whose text equals the given text exactly.
     * Returns the first match in child order, or null when there is none.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listedHotspotBringsThePopupWhoseYesOpensTheSignIn() {
        BackgroundService service = onWifi("DoSpot");
        // onStartCommand runs the checking itself, so the test waits for the popup instead of
        // calling tick.
        service.onStartCommand(null, 0, 1);
        WebShell.await(() -> !popups().isEmpty());
        button(popups().get(0), "Yes").performClick();
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("jp.dorrinia.jguidest.MainActivity", signIn.getComponent().getClassName());
        assertEquals("https://wifi-log.example/auth?ssid=DoSpot", signIn.getStringExtra("url"));
        assertEquals("FromNotification", signIn.getStringExtra("start_param"));
        assertTrue(popups().isEmpty());
        String today = DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        // The count is stored as the day in yyyyMMdd form, a bar, and the number of showings that
        // day, so one showing today gives today's date followed by |1.
        assertEquals(today + "|1", AppUtil.pref(service, "dospot_cnt"));
        service.onDestroy();
    }

    @Test
    public void popupRulesKeepItAway() {
        BackgroundService service = onWifi("Cafe_Free");
        // Cafe_Free is not a listed hotspot, so a check shows nothing.
        tick(service);
        assertTrue(popups().isEmpty());

        // A listed hotspot, but DoSpot was shown four times today.
        service = onWifi("DoSpot");
        String today = DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        // Writing today's date with a count of 4 makes the service find four showings already
        // recorded for today.
        AppUtil.pref(service, "dospot_cnt", today + "|4");
        tick(service);
        assertTrue(popups().isEmpty());

        // Another listed one shows, and No keeps it away for the interval.
        service = onWifi("JGuide_Free");
        tick(service);
        button(popups().get(0), "No").performClick();
        assertTrue(popups().isEmpty());
        // The second tick runs on the same service and network, so only the No choice keeps the
        // popup from coming back.
        tick(service);
        assertTrue(popups().isEmpty());
    }

    @Test
    public void logRowsAreUploadedAndDeletedOnOk() {
        // A send that the system killed left its flag set; the next start of the app clears it.
        AppUtil.pref(RuntimeEnvironment.getApplication(), "isSendLog", "YES");
        RuntimeEnvironment.getApplication().onCreate();
        BackgroundService service = onWifi("Cafe_Free");
        // The test writes straight into the log table the service uploads from, as the empty table
        // after the upload shows.
        SQLiteDatabase db = new DatabaseHelper(service, "nttrwifi", 1).getWritableDatabase();
        db.execSQL("INSERT INTO log (ssid, event, created) VALUES ('JGuide_Free', 'connect', '2026-12-16 08:00:00')");
        AppUtil.pref(service, "logAutoSend", "YES");
        // The log server is shared by all tests, so the row count before the check is kept and
        // only the new row is counted.
        int before = LocalServers.WIFI.rows.size();
        tick(service);
        WebShell.await(() -> LocalServers.WIFI.rows.size() == before + 1);
        // The table is read only after logLastSend has been set, so the delete that follows a
        // successful upload has had its chance to run.
        WebShell.await(() -> !AppUtil.pref(service, "logLastSend").isEmpty());
        try (Cursor rows = db.rawQuery("SELECT * FROM log", null)) {
            assertEquals(0, rows.getCount());
        }
        // The row sent to the server is JSON holding the SSID of the inserted log row.
        assertTrue(LocalServers.WIFI.rows.get(before).contains("\"ssid\":\"JGuide_Free\""));
    }
}
