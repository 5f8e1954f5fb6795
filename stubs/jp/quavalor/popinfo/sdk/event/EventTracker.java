package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the popinfo push SDK (vendor code not in this repository): the members the app
 * calls, doing their work locally; there is no popinfo server.
 */
public final class EventTracker {
    private EventTracker() {
    }

    /** Queues the event with its items for sending; false while event tracking is off. */
    public static boolean trackEvent(Context context, String eventName, List<PopinfoEventItem> params) {
        if (!PopinfoSettingUtils.isEventTrackingEnabled(context)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("popinfo_events", Context.MODE_PRIVATE);
        try {
            JSONObject event = new JSONObject().put("name", eventName).put("time", System.currentTimeMillis());
            JSONObject items = new JSONObject();
            if (params != null) {
                for (PopinfoEventItem item : params) {
                    items.put(item.key, item.value);
                }
            }
            event.put("params", items);
            JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
            queue.put(event);
            prefs.edit().putString("queue", queue.toString()).apply();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static List<PopinfoEventItem> createEventItems(String key, String value) {
        List<PopinfoEventItem> items = new ArrayList<>();
        items.add(new PopinfoEventItem(key, value == null ? "" : value));
        return items;
    }
}
