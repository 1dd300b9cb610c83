/*
 * Implements the FCM channel of OemPushProvider. isSupported requires a FirebaseApp that exists or
 * can be initialized, plus a Google Play services status of 0. Both register and unregister run
 * that check before touching FirebaseMessaging. register starts a token fetch on the messaging
 * instance's init executor; once its task completes, a trimmed non-blank token goes to onToken
 * with platform "fcm" and environment "prod", and anything else goes to onUnavailable. unregister
 * schedules a token delete on a one-off executor only when a token is already cached, and does not
 * wait for it.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import unnamed.MessagingTaskRunnable;
import unnamed.TokenCallback;
import unnamed.UnavailableCallback;

/**
 * FCM 推送通道实现。
 */
public final class FcmPushProvider implements OemPushProvider {
    private static final String TAG = "LcFcmPushProvider";

    @NotNull
    private final String platform = "fcm";

    @NotNull
    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public boolean isSupported(@NotNull Context context) {
        try {
            Context appCtx = context.getApplicationContext();
            // 1) 必须存在 Firebase 默认配置（google-services.json）
            List<FirebaseApp> apps;
            // Copies the registered apps under FirebaseApp's lock. initializeApp tries to create
            // the default app only when none exist, and a null result means it could not.
            synchronized (FirebaseApp.LOCK) {
                apps = new ArrayList<>(FirebaseApp.INSTANCES.values());
            }
            if (apps.isEmpty() && FirebaseApp.initializeApp(appCtx) == null) {
                return false;
            }
            // 2) 必须具备 Google Play Services（0 表示可用）
            int availabilityCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(
                appCtx,
                GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
            );
            return availabilityCode == 0;
        } catch (Throwable t) {
            // Any throwable, not only exceptions, is logged and turned into false, so callers get
            // a plain answer instead of a crash.
            Log.d(TAG, "FCM not available on this device/build: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void register(
        @NotNull Context context,
        @NotNull TokenCallback onToken,
        @NotNull UnavailableCallback onUnavailable
    ) {
        // When the channel is unsupported, onUnavailable runs synchronously on the caller's thread
        // before any Firebase call.
        if (!isSupported(context)) {
            onUnavailable.invoke();
            return;
        }
        try {
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }

            // 异步获取 token，完成后回调
            TaskCompletionSource<String> tokenHolder = new TaskCompletionSource<>();
            // The listener below has no executor, so it runs on the main thread once the holder's
            // task completes.
            messaging.initExecutor.execute(new MessagingTaskRunnable(messaging, tokenHolder, 1));
            tokenHolder.getTask().addOnCompleteListener(
                task -> {
                    String token = null;
                    if (task.isSuccessful()) {
                        token = task.getResult();
                        if (token != null) {
                            token = StringsKt.trim(token).toString();
                        }
                    }
                    // A failed task, a null result and a whitespace-only token such as "  " all
                    // end here. For a successful but blank result, the logged exception is null.
                    if (token == null || StringsKt.isBlank(token)) {
                        Log.w(TAG, "FCM token fetch failed", task.getException());
                        onUnavailable.invoke();
                        return;
                    }
                    onToken.onToken(getPlatform(), token, "prod");
                }
            );
        } catch (Throwable t) {
            // Only errors thrown while setting up the fetch reach this handler; the listener runs
            // later, outside this try.
            Log.w(TAG, "FCM registration error: " + t.getMessage());
            onUnavailable.invoke();
        }
    }

    @Override
    public void unregister(@NotNull Context context) {
        try {
            if (!isSupported(context)) {
                return;
            }
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
            }
            // No cached token means nothing to delete, so the method returns without scheduling
            // work.
            if (messaging.getTokenWithoutTriggeringSync() == null) {
                Tasks.forResult(null);
                return;
            }
            TaskCompletionSource<Void> deleteHolder = new TaskCompletionSource<>();
            // The delete runs on its own single-thread executor, and this method does not wait for
            // the result. shutdown lets the queued delete run, then ends the thread.
            ExecutorService deleteExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));
            deleteExecutor.execute(new MessagingTaskRunnable(messaging, deleteHolder, 0));
            deleteExecutor.shutdown();
        } catch (Throwable t) {
            // 解绑失败不影响主流程
        }
    }
}
