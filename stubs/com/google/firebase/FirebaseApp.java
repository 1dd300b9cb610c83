// Part of the FCM stand-in (Firebase and Google's servers cannot be had here): the Firebase apps.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** A Firebase app; the default one exists when the app's google_app_id resource is set. */
public final class FirebaseApp {
    public static final Object LOCK = new Object();
    public static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();
    private static final String DEFAULT_NAME = "[DEFAULT]";

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** The default app, made from the google_app_id string resource; null when that is unset. */
    public static FirebaseApp initializeApp(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        String appId = id == 0 ? null : context.getString(id);
        if (appId == null || appId.trim().isEmpty()) {
            return null;
        }
        synchronized (LOCK) {
            return INSTANCES.computeIfAbsent(DEFAULT_NAME, name -> new FirebaseApp(context.getApplicationContext()));
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(DEFAULT_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized");
            }
            return app;
        }
    }
}
