/*
 * Stand-in for Firebase Cloud Messaging's message: it reads a Bundle of the keys a push carries,
 * the notification part under "gcm.notification.*" and the data part under the other keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && bundle.get(key) != null) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public class Notification {

        public String getBody() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getBodyLocalizationKey() {
            return bundle.getString(NOTIFICATION_PREFIX + "body_loc_key");
        }

        public String getSound() {
            return bundle.getString(NOTIFICATION_PREFIX + "sound");
        }
    }
}
