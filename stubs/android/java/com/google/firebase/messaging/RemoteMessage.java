// Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message. Written for this app
// from its callers. Whoever plays the push service builds it from a Bundle and hands it to the
// app's FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Bundle layout: "from" is the sender; "gcm.notification.title" and "gcm.notification.body" make
 * the notification part (present if either is there); every other entry whose key does not start
 * with "gcm." or "google." is a data entry (its value as a String).
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            if (!"from".equals(key) && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                Object value = bundle.get(key);
                data.put(key, value == null ? null : String.valueOf(value));
            }
        }
        if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
            notification = new Notification(bundle.getString("gcm.notification.title"),
                    bundle.getString("gcm.notification.body"));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * The data entries; empty when there are none.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The notification part, or null when the message has none.
     */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Title and body of a message's notification part.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
