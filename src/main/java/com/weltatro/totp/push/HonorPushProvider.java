/*
 * Implements the Honor channel of OemPushProvider. isSupported needs both the router's
 * Honor-device check and the SDK's support check, and register and unregister return early without
 * it. register binds once-only wrappers of its callbacks into LcHonorMessageService before it
 * initializes the SDK and requests a token. As a result, a token from either getPushToken or the
 * service's onNewToken reaches the caller at most once, and whichever of token or failure comes
 * first wins. unregister asks the SDK to delete the token and ignores the outcome.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.util.Log;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

/**
 * Honor 厂商推送通道实现。
 */
public final class HonorPushProvider implements OemPushProvider {
    private static final String TAG = "HonorPushProvider";

    @NotNull
    private final String platform = "honor";

    @NotNull
    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean isSupported(@NotNull Context context) {
        // Non-Honor devices return false before the Honor SDK client is obtained.
        if (!AiPushChannelRouter.Companion.isHonorDevice()) {
            return false;
        }
        try {
            HonorPushClient client = HonorPushClient.getInstance();
            return client.checkSupportHonorPush(context.getApplicationContext());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void register(
        @NotNull Context context,
        @NotNull TokenCallback onToken,
        @NotNull UnavailableCallback onUnavailable
    ) {
        Context appContext = context.getApplicationContext();
        if (!isSupported(appContext)) {
            onUnavailable.invoke();
            return;
        }
        try {
            // 保证 token 与不可用回调只投递一次
            AtomicBoolean delivered = new AtomicBoolean(false);
            // Both wrappers share the delivered flag, and compareAndSet lets only the first call
            // through. Example: getPushToken succeeds, then the service's onNewToken fires with
            // the same token; the second call finds the flag true and returns.
            TokenCallback deliverToken = (tokenPlatform, token, environment) -> {
                if (!delivered.compareAndSet(false, true)) {
                    return Unit.INSTANCE;
                }
                onToken.onToken(tokenPlatform, token, environment);
                return Unit.INSTANCE;
            };
            UnavailableCallback deliverUnavailable = () -> {
                if (!delivered.compareAndSet(false, true)) {
                    return Unit.INSTANCE;
                }
                onUnavailable.invoke();
                return Unit.INSTANCE;
            };

            // Binding happens before init and getPushToken so that a token arriving through
            // LcHonorMessageService uses these wrappers rather than falling back to AiPushBridge.
            LcHonorMessageService.Companion.bindCallbacks(deliverToken, deliverUnavailable);
            HonorPushClient client = HonorPushClient.getInstance();
            client.init(appContext, true);
            client.getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    // A null or whitespace-only token is trimmed to an empty string and reported
                    // as unavailable.
                    String normalized = token == null ? "" : StringsKt.trim(token).toString();
                    if (normalized.length() > 0) {
                        deliverToken.onToken("honor", normalized, "prod");
                    } else {
                        Log.w(TAG, "Honor getPushToken returned empty token");
                        deliverUnavailable.invoke();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.w(TAG, "Honor getPushToken failed code=" + code + " msg=" + message);
                    deliverUnavailable.invoke();
                }
            });
        } catch (Throwable t) {
            // An exception while binding, initializing or requesting calls the caller's
            // onUnavailable directly, not through the wrapper.
            Log.w(TAG, "Honor push registration exception: " + t.getMessage());
            onUnavailable.invoke();
        }
    }

    @Override
    public void unregister(@NotNull Context context) {
        Context appContext = context.getApplicationContext();
        if (!isSupported(appContext)) {
            return;
        }
        try {
            HonorPushClient client = HonorPushClient.getInstance();
            client.deletePushToken(new HonorPushCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(int code, String message) {
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
