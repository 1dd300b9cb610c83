// Part of the FCM stand-in (Firebase and Google's servers cannot be had here): the Firebase apps.
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** A Firebase app; the default one exists when the app's google_app_id resource is set. */
public final class FirebaseRegistry {
    public static final Object LOCK = new Object();
    public static final Map<String, FirebaseRegistry> INSTANCES = new HashMap<>();
    private static final String DEFAULT_NAME = "[DEFAULT]";

    private final Context context;

    private FirebaseRegistry(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The default app, made from the google_app_id string resource; null when that is unset. */
    public static FirebaseRegistry initializeDefault(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        String appId = id == 0 ? null : context.getString(id);
        if (appId == null || appId.trim().isEmpty()) {
            return null;
        }
        synchronized (LOCK) {
            return INSTANCES.computeIfAbsent(DEFAULT_NAME, name -> new FirebaseRegistry(context.getApplicationContext()));
        }
    }

    public static FirebaseRegistry getDefault() {
        synchronized (LOCK) {
            FirebaseRegistry app = INSTANCES.get(DEFAULT_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized");
            }
            return app;
        }
    }
}
