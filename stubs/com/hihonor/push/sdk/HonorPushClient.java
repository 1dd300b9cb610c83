// Stand-in for the Honor push SDK, which is not served here. Honor's push servers cannot be had:
// the token is made once for this install and kept in the app's preferences.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /** Honor push runs on Honor devices only. */
    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public void init(Context context, boolean autoInitToken) {
        this.context = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null || !checkSupportHonorPush(context)) {
            main.post(() -> callback.onFailure(8001002, "Honor push is not initialized or not supported"));
            return;
        }
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        String result = token;
        main.post(() -> callback.onSuccess(result));
    }

    public void deletePushToken(HonorPushCallback<Void> callback) {
        if (context != null) {
            prefs().edit().remove("token").apply();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("honor_push_standin", Context.MODE_PRIVATE);
    }
}
