/*
 * Receives Honor token callbacks. onNewToken trims the token, drops an empty one and marks the
 * honor channel active. It then passes the token to the callback stored by
 * Companion.bindCallbacks, or to AiPushBridge when none is bound. Data messages are ignored.
 */
package com.weltatro.totp.push;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

public final class LcHonorMessageService extends HonorMessageService {
    /**
     * Static and volatile so that values set by bindCallbacks from HonorPushProvider.register are
     * visible to service callbacks on another thread.
     */
    private static volatile TokenCallback onTokenCallback;
    private static volatile UnavailableCallback onUnavailableCallback;

    @Override
    public void onNewToken(String token) {
        String safeToken = token == null ? "" : StringsKt.trim(token).toString();
        if (safeToken.length() == 0) {
            return;
        }
        AiPushChannelRouter.Companion.markOemChannelActive("honor");
        TokenCallback callback = onTokenCallback;
        if (callback != null) {
            callback.onToken("honor", safeToken, "prod");
        } else {
            AiPushBridge.Companion.onNativeTokenReceived("honor", safeToken, "prod");
        }
        // Only the unavailable callback is cleared after a token; the token callback stays bound
        // for later refreshes.
        onUnavailableCallback = null;
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg message) {
        // Honor 厂商通道当前仅用于 token 注册。
    }

    public static final class Companion {
        private Companion() {}

        public final void bindCallbacks(@NotNull TokenCallback onToken, @NotNull UnavailableCallback onUnavailable) {
            LcHonorMessageService.onTokenCallback = onToken;
            LcHonorMessageService.onUnavailableCallback = onUnavailable;
        }
    }

    public static final Companion Companion = new Companion();

}
