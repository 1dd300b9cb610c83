// Part of the FCM stand-in: a message as FCM delivers it, its bundle with the data and
// notification parts that are read from it on demand.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public final Bundle bundle;
    public Map<String, String> data;
    public Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification part of a message. */
    public static class Notification {
        public final String title;
        public final String body;

        public Notification(NotificationParams params) {
            this.title = params.getString("title");
            this.body = params.getString("body");
        }
    }
}
