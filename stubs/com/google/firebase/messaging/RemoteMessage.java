// Stand-in for RemoteMessage from Firebase Cloud Messaging, which no package registry here
// serves: one push message read from a Bundle. "from" is the sender, the
// "gcm.notification.title"/"gcm.notification.body" entries make the notification, and every
// other string entry is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private static final String KEY_TITLE = NOTIFICATION_PREFIX + "title";
    private static final String KEY_BODY = NOTIFICATION_PREFIX + "body";

    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" and gcm.notification.* keys are kept out of the data here, while
            // Firebase also leaves out other google. and gcm. keys, collapse_key and message_type.
            if (value instanceof String && !KEY_FROM.equals(key) && !key.startsWith(NOTIFICATION_PREFIX)) {
                data.put(key, (String) value);
            }
        }
        if (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY)) {
            notification = new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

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
