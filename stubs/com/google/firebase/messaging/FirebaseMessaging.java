// Stand-in for Firebase Messaging, which needs Google Play services and Google's servers, neither
// of which runs here. The token is made once for this install and kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.FirebaseRegistry;
import unnamed.ThreadNameFactory;

public final class FirebaseMessaging {
    private static final Map<FirebaseRegistry, FirebaseMessaging> INSTANCES = new HashMap<>();
    private static final String TOKEN_KEY = "fcm_token";

    /** Runs the token work off the main thread. */
    public final Executor f = Executors.newSingleThreadExecutor(new ThreadNameFactory("Firebase-Messaging-Task"));
    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseRegistry app) {
        this.prefs = app.getContext().getSharedPreferences("firebase_messaging_standin", 0);
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseRegistry app) {
        return INSTANCES.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /** The stored token, or null. */
    public String e() {
        return prefs.getString(TOKEN_KEY, null);
    }

    public synchronized String getOrCreateToken() {
        String token = e();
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
