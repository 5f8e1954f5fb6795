/*
 * Static helpers of the HTML5 shell: preferences, simple views and alerts, SHA-256 hashing, HTTP
 * GET, recursive deletion and the next time of a repeating notification. Every preference accessor
 * pair reads and writes the private SharedPreferences file applican, giving an empty string for a
 * missing key and writing synchronously with commit.
 */
package jp.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Shared helpers of the HTML5 shell. Its preferences live in one file, whichever of the names
 * (loadString/saveString, getPref/setPref, pref) a caller uses.
 */
public final class AppUtil {
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private AppUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app alone.
        return context.getSharedPreferences("applican", Context.MODE_PRIVATE);
    }

    public static String loadString(Context context, String key) {
        // A missing key reads as an empty string, never null.
        return prefs(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes synchronously, blocking the caller until the file is written.
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getPref(Context context, String key) {
        return loadString(context, key);
    }

    public static void setPref(Context context, String key, String value) {
        saveString(context, key, value);
    }

    public static String pref(Context context, String key) {
        return loadString(context, key);
    }

    public static void pref(Context context, String key, String value) {
        saveString(context, key, value);
    }

    public static TextView createTextView(Context context, String text, float size, int color, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        // The size is in scale-independent pixels, the unit setTextSize(float) uses.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(gravity);
        return view;
    }

    public static void showAlert(Context context, String title, String message) {
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** The SHA-256 of the text, as lower-case hex; the contents server checks it the same way. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x gives each signed byte as two hex digits, e.g. -1 as ff, so the result is
                // always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The body of a GET of the URL; an answer other than 200 is an IOException. */
    public static byte[] httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 30 s limits for connecting and for each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any status but 200, 204 and 206 included, throws with the status and URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks to end of stream, holding the whole body in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            }
        } finally {
            // disconnect runs on success and on failure.
            connection.disconnect();
        }
    }

    public static byte[] fetchBytes(String url) throws IOException {
        return httpGet(url);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion;
        // delete's result is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The next time, in epoch seconds and after now, at which a notification first due at
     * fireDateSec repeats every minute, hour, day, week, month or year ("daily", "weekly" …
     * too); 0 for any other interval.
     */
    public static long computeRepeatSec(String howOften, int fireDateSec) {
        int field;
        // Matching ignores case; e.g. DAILY and day both step by days.
        switch (howOften.toLowerCase()) {
            case "minute":
                field = Calendar.MINUTE;
                break;
            case "hour":
            case "hourly":
                field = Calendar.HOUR_OF_DAY;
                break;
            case "day":
            case "daily":
                field = Calendar.DAY_OF_MONTH;
                break;
            case "week":
            case "weekly":
                field = Calendar.WEEK_OF_YEAR;
                break;
            case "month":
            case "monthly":
                field = Calendar.MONTH;
                break;
            case "year":
            case "yearly":
                field = Calendar.YEAR;
                break;
            default:
                return 0;
        }
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(fireDateSec * 1000L);
        long now = System.currentTimeMillis();
        // Each pass restarts from fireDateSec and adds n whole units, so months do not drift: the
        // 31st plus one month clamps to the month's last day, but plus two lands on the 31st
        // again. A fireDateSec still in the future is returned unchanged; e.g. daily, first due 90
        // s ago, gives fireDateSec + 86400.
        for (int n = 1; next.getTimeInMillis() <= now; n++) {
            next.setTimeInMillis(fireDateSec * 1000L);
            next.add(field, n);
        }
        return next.getTimeInMillis() / 1000L;
    }
}
