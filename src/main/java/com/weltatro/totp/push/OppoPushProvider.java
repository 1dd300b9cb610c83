/*
 * Registers with the HeyTap push SDK on OPPO-family devices and reports either a token or
 * unavailability through the caller's callbacks. isSupported gates both register and unregister:
 * it rejects placeholder credentials or non-OPPO devices, then initialises the SDK and asks it
 * whether push is supported. register wraps both callbacks around one AtomicBoolean and gives the
 * SDK a listener that routes onRegister and onError to those wrappers. The two static helpers show
 * the deliver-once rule using compareAndSet.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import kotlin.text.StringsKt;

import unnamed.CredentialPlaceholders;
import unnamed.TokenCallback;
import unnamed.TokenCallbackWrapper;
import unnamed.UnavailableCallback;
import unnamed.UnavailableCallbackWrapper;

public final class OppoPushProvider implements OemPushProvider {

    private static final String TAG = "OppoPushProvider";
    private final String platform = "oppo";
    
    @Override
    public String getPlatform() {
        return platform;
    }
    
    @Override
    public boolean isSupported(Context context) {
        String appKey = "YOUR_OPPO_APP_KEY";
        String appSecret = "YOUR_OPPO_APP_SECRET";
        // Credential and device checks run first, so the SDK is never initialised on an unsuitable
        // device.
        if (!(!CredentialPlaceholders.isPlaceholder(appKey) && 
              !CredentialPlaceholders.isPlaceholder(appSecret) && 
              AiPushChannelRouter.Companion.isOppoFamilyDevice())) {
            return false;
        }
        try {
            Context app = context.getApplicationContext();
            HeytapPushManager.init(app, false);
            return HeytapPushManager.isSupportPush(app);
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public void register(final Context context, final TokenCallback onTokenReady, final UnavailableCallback onUnavailable) {
        Context appContext = context.getApplicationContext();
        
        // This early failure uses the unwrapped callback because no shared flag exists yet.
        if (!isSupported(appContext)) {
            onUnavailable.invoke();
            return;
        }

        try {
            // Shared flag so that only the first result (token or unavailable) is delivered
            final AtomicBoolean delivered = new AtomicBoolean(false);
            final TokenCallbackWrapper safeOnTokenReady = new TokenCallbackWrapper(delivered, 2, onTokenReady);
            final UnavailableCallbackWrapper safeOnUnavailable = new UnavailableCallbackWrapper(delivered, onUnavailable, 1);
            
            HeytapPushManager.init(appContext, false);
            HeytapPushManager.register(appContext, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET", new ICallBackResultService() {
                @Override
                public void onRegister(int responseCode, String registerID, String packageName, String androidVersion) {
                    // A null registerID becomes empty, and trimming means an all-space ID is also
                    // empty, which is then treated as a failure.
                    final String token = registerID != null ? StringsKt.trim(registerID).toString() : "";
                    boolean isSuccess = responseCode == 0;
                    
                    // Both checks must pass: code 0 with a null ID, or a non-zero code with a
                    // valid ID, logs the code and takes the unavailable path.
                    if (isSuccess && token.length() > 0) {
                        safeOnTokenReady.onToken("oppo", token, "prod");
                    } else {
                        Log.w(TAG, "OPPO register failed code=" + responseCode);
                        safeOnUnavailable.invoke();
                    }
                }

                // These results do not affect registration, so they are left empty.
                @Override
                public void onUnRegister(int responseCode, String packageName, String androidVersion) {}

                @Override
                public void onSetPushTime(int responseCode, String pushTime) {}

                @Override
                public void onGetPushStatus(int responseCode, int status) {}

                @Override
                public void onGetNotificationStatus(int responseCode, int status) {}

                @Override
                public void onError(int responseCode, String errorMessage, String packageName, String androidVersion) {
                    Log.w(TAG, "OPPO push error code=" + responseCode + " msg=" + errorMessage);
                    safeOnUnavailable.invoke();
                }
            });
        } catch (Throwable th) {
            Log.w(TAG, "OPPO push registration exception: " + th.getMessage());
            onUnavailable.invoke();
        }
    }
    
    @Override
    public void unregister(Context context) {
        // isSupported initialises the SDK again before unRegister is called.
        if (!isSupported(context)) return;

        try {
            HeytapPushManager.unRegister();
        } catch (Throwable th) {
            // Ignore unregister errors
        }
    }

    public static Unit deliverTokenOnce(AtomicBoolean delivered, TokenCallback onTokenReady, String platform, String token, String env) {
        // compareAndSet changes the flag from false to true atomically, so of all calls sharing
        // one flag only the first runs its callback; the result is Unit.INSTANCE either way.
        if (delivered.compareAndSet(false, true)) {
            onTokenReady.onToken(platform, token, env);
        }
        return Unit.INSTANCE;
    }

    public static Unit deliverUnavailableOnce(AtomicBoolean delivered, UnavailableCallback onUnavailable) {
        // Uses the same flag as the token path: once a token has been delivered this does nothing,
        // and once this has run a later token is dropped.
        if (delivered.compareAndSet(false, true)) {
            onUnavailable.invoke();
        }
        return Unit.INSTANCE;
    }
}
