/*
 * Handles MiPush callbacks. Register results arrive through either the register-result or the
 * command-result callback, and both go through one handler. On failure, that handler calls the
 * unavailable callback bound by Companion.bindCallbacks once. On success, it passes the trimmed
 * token to the bound token callback, or to AiPushBridge when none is bound. A notification tap
 * launches the screen for the requestId in its extras, after a format check.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

/**
 * MiPush 厂商推送接收器。
 * 作用：
 * 1) 接收 MiPush 注册结果并回传 token；
 * 2) 处理通知点击后拉起 AI 授权详情页。
 */
public final class LcMiPushReceiver extends PushMessageReceiver {
    private static final String TAG = "LcMiPushReceiver";

    public static final Companion Companion = new Companion();

    private static volatile TokenCallback onTokenCallback;
    private static volatile UnavailableCallback onUnavailableCallback;

    public static final class Companion {
        private Companion() {}

        public final void bindCallbacks(
            @NotNull TokenCallback onToken,
            @NotNull UnavailableCallback onUnavailable
        ) {
            LcMiPushReceiver.onTokenCallback = onToken;
            LcMiPushReceiver.onUnavailableCallback = onUnavailable;
        }
    }

    /**
     * Non-register commands are ignored. The first command argument is taken as the registration
     * token.
     */
    private void handleRegisterCommand(MiPushCommandMessage message) {
        if (!Intrinsics.areEqual(message.getCommand(), "register")) {
            return;
        }
        List<String> args = message.getCommandArguments();
        String token = args == null ? "" : CollectionsKt.firstOrNull(args);
        String trimmed = token == null ? "" : StringsKt.trim(token).toString();
        // A non-zero result code or an empty token counts as failure. For example, code 0 with no
        // arguments still fails.
        if (message.getResultCode() != 0 || trimmed.length() <= 0) {
            Log.w(TAG, "MiPush register failed code=" + message.getResultCode() + " reason=" + message.getReason());
            UnavailableCallback failure = onUnavailableCallback;
            // The field is cleared before invoking, so a second failure report, or a failure after
            // a token, finds null and does nothing.
            onUnavailableCallback = null;
            if (failure != null) {
                failure.invoke();
            }
            return;
        }
        AiPushChannelRouter.Companion.markOemChannelActive("mipush");
        // With no bound callback, the token goes to AiPushBridge directly.
        TokenCallback callback = onTokenCallback;
        if (callback != null) {
            callback.onToken("mipush", trimmed, "prod");
        } else {
            AiPushBridge.Companion.onNativeTokenReceived("mipush", trimmed, "prod");
        }
        onUnavailableCallback = null;
    }

    @Override
    public void onReceiveRegisterResult(@NotNull Context context, @NotNull MiPushCommandMessage message) {
        handleRegisterCommand(message);
    }

    @Override
    public void onCommandResult(@NotNull Context context, @NotNull MiPushCommandMessage message) {
        handleRegisterCommand(message);
    }

    @Override
    public void onNotificationMessageClicked(@NotNull Context context, @NotNull MiPushMessage message) {
        Map<String, String> extra = message.getExtra();
        String requestId = null;
        if (extra != null) {
            requestId = extra.get("requestId");
            if (requestId != null) {
                requestId = StringsKt.trim(requestId).toString();
            }
        }
        // The requestId must be 8 to 128 letters, digits, underscores or hyphens. For example, abc
        // is rejected as too short and req_12345 is accepted.
        Pattern requestIdPattern = Pattern.compile("^[A-Za-z0-9_-]{8,128}$");
        if (
            requestId == null ||
            requestId.length() == 0 ||
            !requestIdPattern.matcher(requestId).matches()
        ) {
            return;
        }
        try {
            // A failure to start the activity is only logged; the tap does nothing further.
            Intent launchIntent = AiLocalNotificationHelper.INSTANCE.buildLaunchIntent(context, requestId);
            context.startActivity(launchIntent);
        } catch (Throwable t) {
            Log.w(TAG, "Failed launching activity from MiPush tap: " + t.getMessage());
        }
    }
}
