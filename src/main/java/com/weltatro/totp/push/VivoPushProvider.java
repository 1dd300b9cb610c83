/*
 * Registers with the vivo push SDK on vivo-family devices and reports a token or unavailability
 * through the caller's callbacks. isSupported gates both register and unregister: it rejects
 * placeholder credentials or non-vivo devices, then initialises the PushClient with the privacy
 * statement agreed and asks it whether push is supported. register shares one AtomicBoolean
 * between wrapped callbacks, binds them to LcVivoPushReceiver and calls turnOnPush.
 * onTurnOnPushResult takes those same objects plus a state and, on state 0, fetches the
 * registration id.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import kotlin.text.StringsKt;

import unnamed.CredentialPlaceholders;
import unnamed.TokenCallback;
import unnamed.TokenCallbackWrapper;
import unnamed.TurnOnPushCallback;
import unnamed.UnavailableCallback;
import unnamed.UnavailableCallbackWrapper;

public final class VivoPushProvider implements OemPushProvider {

    private static final String TAG = "VivoPushProvider";
    private final String platform = "vivo";
    
    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean isSupported(Context context) {
        String appId = "YOUR_VIVO_APP_ID";
        String appKey = "YOUR_VIVO_APP_KEY";
        if (!(!CredentialPlaceholders.isPlaceholder(appId) && 
              !CredentialPlaceholders.isPlaceholder(appKey) && 
              AiPushChannelRouter.Companion.isVivoFamilyDevice())) {
            return false;
        }
        try {
            Context app = context.getApplicationContext();
            PushClient pushClient = PushClient.getInstance(app);
            pushClient.initialize(new PushConfig.Builder().agreePrivacyStatement(true).build());
            return pushClient.isSupport();
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public void register(final Context context, final TokenCallback onTokenReady, final UnavailableCallback onUnavailable) {
        final Context appContext = context.getApplicationContext();
        
        // This early failure uses the unwrapped callback because no shared flag exists yet.
        if (!isSupported(appContext)) {
            onUnavailable.invoke();
            return;
        }

        try {
            // Shared flag so that only the first result (token or unavailable) is delivered
            final AtomicBoolean delivered = new AtomicBoolean(false);
            final TokenCallbackWrapper safeOnTokenReady = new TokenCallbackWrapper(delivered, 3, onTokenReady);
            final UnavailableCallbackWrapper safeOnUnavailable = new UnavailableCallbackWrapper(delivered, onUnavailable, 2);

            // Binding happens before turnOnPush and passes the wrapped callbacks, so anything the
            // receiver reports through them is held to the same deliver-once flag as the
            // turnOnPush path.
            LcVivoPushReceiver.Companion.bindCallbacks(safeOnTokenReady, safeOnUnavailable);
            
            PushClient pushClient = PushClient.getInstance(appContext);
            pushClient.initialize(new PushConfig.Builder().agreePrivacyStatement(true).build());
            
            pushClient.turnOnPush(new TurnOnPushCallback(safeOnUnavailable, pushClient, safeOnTokenReady));
        } catch (Throwable th) {
            Log.w(TAG, "vivo push registration exception: " + th.getMessage());
            onUnavailable.invoke();
        }
    }

    @Override
    public void unregister(Context context) {
        if (!isSupported(context)) return;
        
        try {
            Context appContext = context.getApplicationContext();
            // Passing null means the outcome of turnOffPush is not observed.
            PushClient.getInstance(appContext).turnOffPush(null);
        } catch (Throwable th) {
            // Ignore unregister errors
        }
    }

    public static Unit deliverTokenOnce(AtomicBoolean delivered, TokenCallback onTokenReady, String platform, String token, String env) {
        // compareAndSet lets only the first of all calls sharing this flag run a callback, whether
        // it is this one or deliverUnavailableOnce; Unit.INSTANCE is returned either way.
        if (delivered.compareAndSet(false, true)) {
            onTokenReady.onToken(platform, token, env);
        }
        return Unit.INSTANCE;
    }

    public static Unit deliverUnavailableOnce(AtomicBoolean delivered, UnavailableCallback onUnavailable) {
        if (delivered.compareAndSet(false, true)) {
            onUnavailable.invoke();
        }
        return Unit.INSTANCE;
    }

    public static void onTurnOnPushResult(UnavailableCallbackWrapper onUnavailable, PushClient pushClient, TokenCallbackWrapper onTokenReady, int state) {
        // Only state 0 continues; any other value, for example 1, logs the state and reports
        // unavailable without asking for a registration id.
        if (state != 0) {
            Log.w(TAG, "vivo turnOnPush failed state=" + state);
            onUnavailable.invoke();
            return;
        }
        
        pushClient.getRegId(new IPushQueryActionListener() {
            @Override
            public void onFail(Integer responseCode) {
                Log.w(TAG, "vivo getRegId failed code=" + responseCode);
                onUnavailable.invoke();
            }

            @Override
            public void onSuccess(String registerId) {
                // A null or all-space registerId trims to empty, and in that case onSuccess
                // delivers nothing, neither a token nor unavailability.
                String token = registerId != null ? StringsKt.trim(registerId).toString() : "";
                if (token.length() > 0) {
                    onTokenReady.onToken("vivo", token, "prod");
                }
            }
        });
    }
}
