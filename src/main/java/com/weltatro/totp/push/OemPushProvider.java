/*
 * Contract for a push channel provider: a platform name, a device support check, registration that
 * reports either a token or unavailability through callbacks, and unregistration.
 */
package com.weltatro.totp.push;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

/**
 * OEM 推送通道统一抽象。
 */
public interface OemPushProvider {
    @NotNull
    String getPlatform();

    boolean isSupported(@NotNull Context context);

    void register(
        @NotNull Context context,
        @NotNull TokenCallback onToken,
        @NotNull UnavailableCallback onUnavailable
    );

    void unregister(@NotNull Context context);
}
