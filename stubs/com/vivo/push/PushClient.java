// Stand-in for the vivo push SDK, which is not served here. vivo's servers cannot be had: turning
// push on makes a reg id once for this install, kept in the app's preferences, and broadcasts it
// to the app's OpenClientPushMessageReceiver.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public final class PushClient {
    private static PushClient instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PushConfig config;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    /** Push works where the vivo push service is installed. */
    public boolean isSupport() {
        try {
            context.getPackageManager().getPackageInfo("com.vivo.pushservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** State 0 is success; 101 means the SDK was not initialized with the privacy agreement. */
    public void turnOnPush(IPushActionListener listener) {
        if (config == null || !config.privacyStatementAgreed || !isSupport()) {
            main.post(() -> listener.onStateChanged(101));
            return;
        }
        String regId = prefs().getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("regId", regId).apply();
        }
        context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE_REG_ID)
                .setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId));
        main.post(() -> listener.onStateChanged(0));
    }

    public void turnOffPush(IPushActionListener listener) {
        prefs().edit().remove("regId").apply();
        if (listener != null) {
            main.post(() -> listener.onStateChanged(0));
        }
    }

    public void getRegId(IPushQueryActionListener listener) {
        String regId = prefs().getString("regId", null);
        main.post(() -> {
            if (regId == null) {
                listener.onFail(1);
            } else {
                listener.onSuccess(regId);
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("vivo_push_standin", Context.MODE_PRIVATE);
    }
}
