// Stand-in for Firebase Messaging, which needs Google Play services and Google's servers, neither
// of which runs here. The token is made once for this install and kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.firebase.FirebaseApp;

public final class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> INSTANCES = new HashMap<>();
    private static final String TOKEN_KEY = "fcm_token";

    /** Runs the token work off the main thread. */
    public final Executor initExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Task"));
    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseApp app) {
        this.prefs = app.getApplicationContext().getSharedPreferences("firebase_messaging_standin", 0);
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /** The stored token, or null. */
    public String getTokenWithoutTriggeringSync() {
        return prefs.getString(TOKEN_KEY, null);
    }

    public synchronized String getOrCreateToken() {
        String token = getTokenWithoutTriggeringSync();
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken() {
        prefs.edit().remove(TOKEN_KEY).commit();
    }
}
