/*
 * Persists the newest 50 notifications, newest first, as a single JSON array string under one key
 * of a private SharedPreferences file. Each save reads and parses the whole stored list, prepends
 * the new item, trims the list and writes the whole array back. Each read builds a fresh list of
 * NotificationModel objects.
 */
package com.jalsatix.jalsatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRepository {
    private static final String PREF_NAME = "notifications_pref";
    private static final String KEY_NOTIFICATIONS = "saved_notifications";
    private SharedPreferences sharedPreferences;

    public NotificationRepository(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveNotification(NotificationModel notification) {
        List<NotificationModel> notifications = getNotifications();
        notifications.add(0, notification); // Add to the beginning of the list
        
        // Keep only the latest 50 notifications
        if (notifications.size() > 50) {
            // E.g. 50 stored plus one new gives 51; indices 0 to 49 are kept and the oldest, at
            // the end, is dropped.
            notifications = notifications.subList(0, 50);
        }
        
        saveNotificationsList(notifications);
    }

    public List<NotificationModel> getNotifications() {
        // Null when nothing has ever been saved, which yields an empty list.
        String jsonStr = sharedPreferences.getString(KEY_NOTIFICATIONS, null);
        List<NotificationModel> list = new ArrayList<>();
        if (jsonStr != null) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // A missing title or message becomes an empty string, and a missing timestamp
                    // becomes 0.
                    String title = obj.optString("title");
                    String message = obj.optString("message");
                    long timestamp = obj.optLong("timestamp");
                    // The null fallback turns an omitted key back into a null link, matching
                    // saveNotificationsList, which writes the key only when a link exists.
                    String clickAction = obj.optString("clickAction", null);
                    list.add(new NotificationModel(title, message, timestamp, clickAction));
                }
            } catch (JSONException e) {
                // Items parsed before the bad entry stay in the returned list.
                Log.e("NotificationRepository", "Error parsing notifications", e);
            }
        }
        return list;
    }

    private void saveNotificationsList(List<NotificationModel> list) {
        JSONArray array = new JSONArray();
        for (NotificationModel notification : list) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("title", notification.getTitle());
                obj.put("message", notification.getMessage());
                obj.put("timestamp", notification.getTimestamp());
                if (notification.getClickAction() != null) {
                    obj.put("clickAction", notification.getClickAction());
                }
                array.put(obj);
            } catch (JSONException e) {
                // A failing entry is skipped; the others are still written.
                Log.e("NotificationRepository", "Error serializing notification", e);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this already sees the new list.
        sharedPreferences.edit().putString(KEY_NOTIFICATIONS, array.toString()).apply();
    }
}
