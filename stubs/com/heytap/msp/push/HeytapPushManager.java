// Stand-in for the OPPO HeyTap push SDK, which is not served here. HeyTap's servers cannot be had:
// registration answers with a register id made once for this install, kept in the app's
// preferences.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

/**
 * Answers register on the main looper without contacting HeyTap's servers, so a missing init or a
 * blank key or secret calls onError at once, and unRegister only clears the stored id.
 */
public final class HeytapPushManager {
    private static Context appContext;

    private HeytapPushManager() {
    }

    /**
     * Keeps only the application context and ignores debug, which in the HeyTap SDK turns on its
     * logging.
     */
    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    /** Push works where the HeyTap push service is installed. */
    public static boolean isSupportPush(Context context) {
        for (String pkg : new String[]{"com.heytap.mcs", "com.coloros.mcs"}) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        Handler main = new Handler(Looper.getMainLooper());
        String pkg = context.getPackageName();
        String version = String.valueOf(Build.VERSION.SDK_INT);
        if (appContext == null || appKey == null || appKey.trim().isEmpty() || appSecret == null || appSecret.trim().isEmpty()) {
            main.post(() -> callback.onError(-2, "not initialized or invalid app key", pkg, version));
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("heytap_push_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registerId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registerId", id).apply();
        }
        String registerId = id;
        main.post(() -> callback.onRegister(0, registerId, pkg, version));
    }

    public static void unRegister() {
        if (appContext != null) {
            appContext.getSharedPreferences("heytap_push_standin", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
