/*
 * Picks one push channel per registration and hands its token to a callback. registerBestChannel
 * walks the OEM providers in list order, starts only the first one supported on the device, and
 * arms a 6-second main-thread timeout. Whichever comes first of the OEM token, the OEM unavailable
 * signal or the timeout decides between keeping the OEM channel and falling back to FCM. The
 * outcome is kept in two static volatile fields, preferredOemPlatform and fcmFallbackActive, which
 * Companion.shouldAcceptFcmToken reads to decide whether an FCM token may be stored. When no OEM
 * provider is supported, FCM is registered directly.
 */
package com.weltatro.totp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.TokenCallback;

/**
 * Entry point used by the embedded platform layer. Selects a channel at runtime.
 *
 * <p><b>Channel precedence</b>: OEM providers ({@link XiaomiMiPushProvider},
 * {@link HonorPushProvider}, {@link OppoPushProvider}, {@link VivoPushProvider})
 * run first when supported on the device; FCM ({@link FcmPushProvider}) is used
 * when no OEM channel is supported, or when OEM registration times out or
 * reports the channel unavailable.</p>
 */
public final class AiPushChannelRouter {

    private static final String TAG = "AiPushChannelRouter";

    /**
     * Time allowed for OEM token registration. If the OEM callback does
     * not settle within this window, fall back to FCM.
     */
    private static final long OEM_FALLBACK_TIMEOUT_MS = 6000L;

    /**
     * The brand sets are compared against Build.MANUFACTURER and Build.BRAND after trimming and
     * lower-casing, so entries must be lower-case.
     */
    private static final Set<String> XIAOMI_BRANDS = new HashSet<>(java.util.Arrays.asList(
        "xiaomi",
        "redmi",
        "poco"
    ));

    private static final Set<String> OPPO_BRANDS = new HashSet<>(java.util.Arrays.asList(
        "oppo",
        "oneplus",
        "realme"
    ));

    private static final Set<String> VIVO_BRANDS = new HashSet<>(java.util.Arrays.asList(
        "vivo",
        "iqoo"
    ));

    /** OEM provider currently claiming push delivery (by channel platform id). */
    private static volatile String preferredOemPlatform;

    /** True when FCM is the active push channel. */
    private static volatile boolean fcmFallbackActive;

    /**
     * Tried in list order; each call registers only the first supported provider.
     */
    private final List<OemPushProvider> oemProviders;
    private final FcmPushProvider fcmProvider;
    /**
     * Posting the timeout and cancelling it both go through this one main-looper handler, so
     * removeCallbacks finds the posted task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final class Companion {

        private Companion() {}

        /**
         * The order here is the precedence order. shouldAcceptFcmToken builds a fresh copy of this
         * list to probe support.
         */
        private List<OemPushProvider> defaultOemProviders() {
            return CollectionsKt.listOf(new OemPushProvider[]{new XiaomiMiPushProvider(), new HonorPushProvider(),
                    new OppoPushProvider(), new VivoPushProvider()});
        }

        /**
         * Compares against a single brand string rather than a set. Manufacturer or brand (null
         * treated as empty) is trimmed and lower-cased first, and either field may match.
         */
        public boolean isHonorDevice() {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String normalizedMf = StringsKt.trim(manufacturer).toString().toLowerCase(Locale.ROOT);
            String brand = Build.BRAND != null ? Build.BRAND : "";
            String normalizedBr = StringsKt.trim(brand).toString().toLowerCase(Locale.ROOT);
            return normalizedMf.equals("honor") || normalizedBr.equals("honor");
        }

        /**
         * Either field may match. A manufacturer of " Foo " is compared as "foo", so case and
         * surrounding spaces do not stop a match.
         */
        public boolean isOppoFamilyDevice() {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String normalizedMf = StringsKt.trim(manufacturer).toString().toLowerCase(Locale.ROOT);
            String brand = Build.BRAND != null ? Build.BRAND : "";
            String normalizedBr = StringsKt.trim(brand).toString().toLowerCase(Locale.ROOT);
            return OPPO_BRANDS.contains(normalizedMf) || OPPO_BRANDS.contains(normalizedBr);
        }

        public boolean isVivoFamilyDevice() {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String normalizedMf = StringsKt.trim(manufacturer).toString().toLowerCase(Locale.ROOT);
            String brand = Build.BRAND != null ? Build.BRAND : "";
            String normalizedBr = StringsKt.trim(brand).toString().toLowerCase(Locale.ROOT);
            return VIVO_BRANDS.contains(normalizedMf) || VIVO_BRANDS.contains(normalizedBr);
        }

        public boolean isXiaomiFamilyDevice() {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String normalizedMf = StringsKt.trim(manufacturer).toString().toLowerCase(Locale.ROOT);
            String brand = Build.BRAND != null ? Build.BRAND : "";
            String normalizedBr = StringsKt.trim(brand).toString().toLowerCase(Locale.ROOT);
            return XIAOMI_BRANDS.contains(normalizedMf) || XIAOMI_BRANDS.contains(normalizedBr);
        }

        /**
         * Blank or whitespace-only ids are ignored. Otherwise the id is stored trimmed and
         * lower-cased, and the FCM fallback flag is cleared.
         */
        public void markOemChannelActive(String platform) {
            String normalized = StringsKt.trim(platform).toString().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                preferredOemPlatform = normalized;
                fcmFallbackActive = false;
            }
        }

        /**
         * Whether an FCM token may be persisted: true while FCM is the active
         * fallback, or when no OEM channel is active and none is supported on
         * this device.
         */
        public boolean shouldAcceptFcmToken(Context context) {
            // Order matters: an active fallback wins even while preferredOemPlatform is still set,
            // as happens after an OEM timeout.
            if (fcmFallbackActive) return true;
            if (preferredOemPlatform != null) return false;
            // With no decision recorded yet, this probes each default provider and rejects the
            // token if any OEM channel could serve this device.
            Context appCtx = context.getApplicationContext();
            boolean anySupported = false;
            List<OemPushProvider> providers = defaultOemProviders();
            if (providers != null) {
                for (OemPushProvider provider : providers) {
                    if (provider.isSupported(appCtx)) {
                        anySupported = true;
                        break;
                    }
                }
            }
            return !anySupported;
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Lets callers supply their own providers and FCM instance; the list order decides precedence.
     */
    public AiPushChannelRouter(List<? extends OemPushProvider> oemProviders,
                               FcmPushProvider fcmProvider) {
        this.oemProviders = (List<OemPushProvider>) oemProviders;
        this.fcmProvider = fcmProvider;
    }

    public AiPushChannelRouter() {
        this(Companion.defaultOemProviders(), new FcmPushProvider());
    }

    public void registerBestChannel(Context context, TokenCallback callback) {
        final Context appCtx = context.getApplicationContext();
        for (OemPushProvider provider : oemProviders) {
            if (provider.isSupported(appCtx)) {
                // Marked before any callback fires, so shouldAcceptFcmToken rejects FCM tokens
                // during the wait until a timeout or unavailable signal sets fcmFallbackActive.
                Companion.markOemChannelActive(provider.getPlatform());
                // First-write-wins latch: whichever of OEM callback / timeout
                // runs first owns this slot.
                final java.util.concurrent.atomic.AtomicBoolean oemSettled =
                        new java.util.concurrent.atomic.AtomicBoolean(false);
                final java.util.concurrent.atomic.AtomicBoolean fallbackClaimed =
                        new java.util.concurrent.atomic.AtomicBoolean(false);
                final Runnable timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        // An OEM token that has already arrived cancels the fallback. The
                        // compareAndSet ensures the timeout and the unavailable callback together
                        // start FCM at most once.
                        if (oemSettled.get()) return;
                        if (fallbackClaimed.compareAndSet(false, true)) {
                            fcmFallbackActive = true;
                            Log.i(TAG, "OEM push channel=" + provider.getPlatform()
                                    + " timed out, falling back to FCM");
                            fallbackToFcm(appCtx, oemSettled, callback);
                        }
                    }
                };
                // Worked timing: with the 6000 ms window, an OEM token at 2 s removes this task,
                // while no answer by 6 s starts FCM.
                mainHandler.postDelayed(timeoutTask, OEM_FALLBACK_TIMEOUT_MS);
                provider.register(
                        appCtx,
                        (platform, token, kid) -> {
                            // Wins the race against the timeout: settle the
                            // OEM slot and deliver.
                            oemSettled.set(true);
                            // If the timeout already started FCM, setting oemSettled still makes
                            // fallbackToFcm discard any FCM token that arrives later; the OEM
                            // token is delivered either way.
                            fallbackClaimed.set(true); // block timeout
                            Companion.markOemChannelActive(platform);
                            mainHandler.removeCallbacks(timeoutTask);
                            Log.i(TAG, "Registered push channel=" + platform + " len=" + token.length());
                            callback.onToken(platform, token, kid);
                            return Unit.INSTANCE;
                        },
                        () -> {
                            // OEM channel reported unavailable: try FCM
                            // immediately rather than waiting for the timeout.
                            mainHandler.removeCallbacks(timeoutTask);
                            if (!oemSettled.get()
                                    && fallbackClaimed.compareAndSet(false, true)) {
                                fcmFallbackActive = true;
                                Log.i(TAG, "OEM push channel=" + provider.getPlatform()
                                        + " unavailable, falling back to FCM");
                                fallbackToFcm(appCtx, oemSettled, callback);
                            }
                            return Unit.INSTANCE;
                        }
                );
                // Returns after the first supported provider, so later providers in the list are
                // not tried even if this one reports unavailable.
                return;
            }
        }
        // No OEM channel supported: use FCM directly.
        preferredOemPlatform = null;
        fcmFallbackActive = true;
        // A null oemSettled means there is no OEM race, so every FCM token is delivered.
        fallbackToFcm(appCtx, null, callback);
    }

    /**
     * Register FCM. When {@code oemSettled} is non-null, discard late tokens
     * if OEM already delivered.
     */
    private void fallbackToFcm(Context context,
                               final java.util.concurrent.atomic.AtomicBoolean oemSettled,
                               final TokenCallback callback) {
        Context appCtx = context.getApplicationContext();
        // When FCM is unsupported, nothing is registered and the callback is not called, even
        // though fcmFallbackActive may already be true.
        boolean supported = fcmProvider.isSupported(appCtx);
        Log.i(TAG, "Trying FCM fallback supported=" + supported);
        if (!supported) {
            return;
        }
        fcmProvider.register(
                appCtx,
                (platform, token, kid) -> {
                    if (oemSettled != null && oemSettled.get()) {
                        Log.i(TAG, "Discarding late FCM token because OEM channel already settled");
                        return Unit.INSTANCE;
                    }
                    Log.i(TAG, "Registered push channel=" + platform + " len=" + token.length());
                    callback.onToken(platform, token, kid);
                    return Unit.INSTANCE;
                },
                () -> {
                    // Only logged; the callback receives nothing when FCM itself reports
                    // unavailable.
                    Log.w(TAG, "FCM fallback unavailable");
                    return Unit.INSTANCE;
                }
        );
    }
}
