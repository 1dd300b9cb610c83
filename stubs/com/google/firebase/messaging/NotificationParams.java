// Part of the FCM stand-in: reads the notification fields that FCM puts in a message's bundle
// under "gcm.n." keys.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
    private static final String PREFIX = "gcm.n.";
    private final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = data;
    }

    public static boolean isNotification(Bundle data) {
        for (String key : data.keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    String getString(String field) {
        return data.getString(PREFIX + field);
    }
}
