/*
 * Registers with Xiaomi MiPush when real credentials are configured and the router reports a
 * Xiaomi-family device. Unlike the OPPO and vivo providers, isSupported makes no SDK call, and
 * register passes the caller's callbacks unwrapped to LcMiPushReceiver before calling
 * registerPush. register itself calls onUnavailable only on the unsupported path and the exception
 * path.
 */
package com.weltatro.totp.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import unnamed.CredentialPlaceholders;
import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

public final class XiaomiMiPushProvider implements OemPushProvider {

    private final String platform = "mipush";
    
    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean isSupported(Context context) {
        String appId = "YOUR_MIPUSH_APP_ID";
        String appKey = "YOUR_MIPUSH_APP_KEY";
        return !CredentialPlaceholders.isPlaceholder(appId) && 
               !CredentialPlaceholders.isPlaceholder(appKey) && 
               AiPushChannelRouter.Companion.isXiaomiFamilyDevice();
    }

    @Override
    public void register(Context context, TokenCallback onTokenReady, UnavailableCallback onUnavailable) {
        if (!isSupported(context)) {
            onUnavailable.invoke();
            return;
        }
        
        try {
            // The callbacks are bound before registerPush, so they are already in place when
            // registration starts.
            LcMiPushReceiver.Companion.bindCallbacks(onTokenReady, onUnavailable);
            MiPushClient.registerPush(context.getApplicationContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        } catch (Throwable th) {
            onUnavailable.invoke();
        }
    }
    
    @Override
    public void unregister(Context context) {
        try {
            // The support check sits inside the try, so a throw from it is swallowed as well.
            if (isSupported(context)) {
                MiPushClient.unregisterPush(context.getApplicationContext());
            }
        } catch (Throwable th) {
            // Ignore unregister errors
        }
    }
}
