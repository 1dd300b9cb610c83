/*
 * Handles vivo push callbacks. onReceiveRegId trims the registration id, drops an empty one and
 * marks the vivo channel active. It passes the id to the callback bound through
 * Companion.bindCallbacks, or to AiPushBridge when none is bound, then clears the unavailable
 * callback. Pass-through messages are ignored.
 */
package com.weltatro.totp.push;

import android.content.Context;

import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

public final class LcVivoPushReceiver extends OpenClientPushMessageReceiver {
    private static final String TAG = "LcVivoPushReceiver";

    /**
     * Static and volatile so that callbacks bound from another thread are seen when the SDK calls
     * the receiver.
     */
    private static volatile TokenCallback onTokenCallback;
    private static volatile UnavailableCallback onUnavailableCallback;

    @Override
    public void onTransmissionMessage(@NotNull Context context, UnvarnishedMessage message) {
        // vivo 通道的透传消息在此不做处理。
    }

    @Override
    public void onReceiveRegId(@NotNull Context context, String regId) {
        String safeToken = regId == null ? "" : StringsKt.trim(regId).toString();
        if (safeToken.length() == 0) {
            return;
        }
        AiPushChannelRouter.Companion.markOemChannelActive("vivo");
        TokenCallback callback = onTokenCallback;
        if (callback != null) {
            callback.onToken("vivo", safeToken, "prod");
        } else {
            AiPushBridge.Companion.onNativeTokenReceived("vivo", safeToken, "prod");
        }
        // The token callback stays bound, so a later id refresh goes to the same callback.
        onUnavailableCallback = null;
    }

    public static final class Companion {
        private Companion() {}

        public final void bindCallbacks(@NotNull TokenCallback onToken, @NotNull UnavailableCallback onUnavailable) {
            LcVivoPushReceiver.onTokenCallback = onToken;
            LcVivoPushReceiver.onUnavailableCallback = onUnavailable;
        }
    }

    public static final Companion Companion = new Companion();

}
