// Stand-in for the Xiaomi MiPush SDK, which is not served here. Xiaomi's servers cannot be had:
// registration answers with a token made once for this install, kept in the app's preferences.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {
    private MiPushClient() {
    }

    /** Answers with a "register" command result broadcast to the app's PushMessageReceiver. */
    public static void registerPush(Context context, String appId, String appKey) {
        boolean valid = appId != null && !appId.trim().isEmpty() && appKey != null && !appKey.trim().isEmpty();
        String token = null;
        if (valid) {
            SharedPreferences prefs = prefs(context);
            token = prefs.getString("regId", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("regId", token).apply();
            }
        }
        MiPushCommandMessage result = valid
                ? new MiPushCommandMessage("register", Collections.singletonList(token), 0, null)
                : new MiPushCommandMessage("register", null, 70000001, "invalid app id or key");
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, result));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove("regId").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush_standin", Context.MODE_PRIVATE);
    }
}
