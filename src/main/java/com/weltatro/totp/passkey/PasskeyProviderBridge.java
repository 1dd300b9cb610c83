/*
 * Serves Flutter method-channel calls for the passkey credential provider. attach installs a
 * handler that dispatches each call by name to one of six actions: status probing, vault snapshot
 * sync, pending-event drain or ack, snapshot clearing, or opening system settings. Every call
 * builds a fresh PasskeyVaultStore over the application context, so persisted vault state lives in
 * the store rather than in this object. attach also records this bridge in a static weak
 * reference, which Companion.notifyPendingEventsChanged uses to tell Dart on the main thread that
 * pending events changed; after detach those notifications send nothing.
 */
package com.weltatro.totp.passkey;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.credentials.CredentialManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.autofill.AutofillManager;

import com.weltatro.totp.autofill.PasswordCredentialPayload;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Dart method-channel bridge for the passkey credential provider: system status,
 * vault snapshot sync and pending-event delivery.
 *
 * Channel: {@link #CHANNEL_NAME}.
 */
public final class PasskeyProviderBridge {

    public static final String CHANNEL_NAME = "com.weltatro.totp/passkey_provider";
    private static final String TAG = "LcPasskeyBridge";

    /**
     * Static so Companion.notifyPendingEventsChanged, which has no instance, can reach the most
     * recently attached bridge; it is held weakly so it does not keep a dropped bridge alive.
     */
    private static WeakReference<PasskeyProviderBridge> activeBridgeRef;

    private WeakReference<Activity> activityRef;
    private MethodChannel channel;

    /**
     * Each branch answers result with success or notImplemented and then returns. A null or
     * unrecognised method name gets notImplemented.
     */
    private void handleMethodCall(Activity activity, MethodCall call, MethodChannel.Result result) {
        final PasskeyVaultStore store = new PasskeyVaultStore(activity.getApplicationContext());
        // Shared fallback for absent list arguments, so the loops and log counts below see zero
        // items instead of null.
        final List emptyList = CollectionsKt.emptyList();
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "getStatus": {
                // Credential-provider services exist from API 34; on older releases the enabled
                // probe is skipped and reported as null.
                final boolean osOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
                final PasskeyVaultSnapshot snapshot = store.readSnapshot();
                final Boolean enabled;
                if (osOk) {
                    Boolean probed;
                    // enabled has three values: TRUE or FALSE from the system, or null when the
                    // service is missing or the probe throws. null reaches Dart as null rather
                    // than false.
                    try {
                        final CredentialManager cm = activity.getSystemService(CredentialManager.class);
                        final ComponentName name =
                                new ComponentName(activity, LcCredentialProviderService.class);
                        probed = cm != null ? cm.isEnabledCredentialProviderService(name) : null;
                    } catch (Throwable t) {
                        probed = null;
                    }
                    enabled = probed;
                } else {
                    enabled = null;
                }

                final Boolean autofillEnabled;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Boolean af;
                    try {
                        final AutofillManager afm =
                                activity.getSystemService(AutofillManager.class);
                        af = afm != null ? afm.hasEnabledAutofillServices() : null;
                    } catch (Throwable t) {
                        af = null;
                    }
                    autofillEnabled = af;
                } else {
                    autofillEnabled = null;
                }

                // Autofill reported enabled while the credential-provider flag reads
                // disabled: report this as a settings desync rather than "not enabled".
                final boolean romDesync = osOk
                    && Boolean.TRUE.equals(autofillEnabled)
                    && Boolean.FALSE.equals(enabled);
                // Worked case: on API 34 with autofill TRUE and enabled FALSE, romDesync is true.
                // If the probe threw, enabled is null and romDesync stays false, because
                // Boolean.FALSE.equals(null) is false.
                Log.i(TAG, "getStatus osOk=" + osOk
                    + " enabled=" + enabled
                    + " autofillEnabled=" + autofillEnabled
                    + " romDesync=" + romDesync
                    + " count=" + snapshot.getPasskeys().size()
                    + " pending=" + snapshot.getPendingEvents().size());

                // These keys form the map Dart reads. enabled and autofillEnabled may hold null
                // values, and supported is always TRUE here.
                final Map<String, Object> status = MapsKt.mapOf(new Pair[]{
                	new Pair("supported", Boolean.TRUE),
                	new Pair("osVersionOk", osOk),
                	new Pair("enabled", enabled),
                	new Pair("autofillEnabled", autofillEnabled),
                	new Pair("autofillSupported",
                    	Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
                	new Pair("romDesync", romDesync),
	                new Pair("passkeyCount", snapshot.getPasskeys().size()),
	                new Pair("passwordCount", snapshot.getPasswords().size()),
	                new Pair("platform", "android"),
	                new Pair("minOsLabel", "Android 14")
	            });
                result.success(status);
                return;
            }
            case "syncSnapshot": {
                // Unchecked cast of the Dart list; each element is wrapped in a JSONObject for
                // PasskeyCredentialPayload.fromJson.
                final List<Map<String, Object>> rawPasskeys =
                        (List<Map<String, Object>>) call.argument("passkeys");
                final List<Map<String, Object>> rawList =
                        rawPasskeys != null ? rawPasskeys : emptyList;
                final List<PasskeyCredentialPayload> parsed = new ArrayList<>();
                for (final Map<String, Object> raw : rawList) {
                    final PasskeyCredentialPayload payload =
                            PasskeyCredentialPayload.Companion.fromJson(new JSONObject(raw));
                    // Entries with an empty credential ID or an empty private key are dropped
                    // silently rather than failing the whole sync; password entries that fromMap
                    // returns as null are skipped the same way.
                    if (payload.getCredentialId().length() > 0 && payload.getPrivateKey().length() > 0) {
                        parsed.add(payload);
                    }
                }
                final List<Map<String, Object>> rawPw =
                        (List<Map<String, Object>>) call.argument("passwords");
                final List<Map<String, Object>> rawPwList =
                        rawPw != null ? rawPw : emptyList;
                final List<PasswordCredentialPayload> parsedPasswords = new ArrayList<>();
                for (final Map<String, Object> raw : rawPwList) {
                    final PasswordCredentialPayload p = PasswordCredentialPayload.Companion.fromMap(raw);
                    if (p != null) {
                        parsedPasswords.add(p);
                    }
                }
                // Absent flags, or flags not exactly TRUE, read as false; only copyTotpOnFill
                // defaults to true when its argument is missing.
                final boolean isAuthenticated = Boolean.TRUE.equals(call.argument("isAuthenticated"));
                final boolean isOfflineMode = Boolean.TRUE.equals(call.argument("isOfflineMode"));
                final boolean isVaultEncrypted = Boolean.TRUE.equals(call.argument("isVaultEncrypted"));
                final boolean isVaultLocked = Boolean.TRUE.equals(call.argument("isVaultLocked"));
                final Boolean copyTotpOnFillArg = call.argument("copyTotpOnFill");
                final boolean copyTotpOnFill = copyTotpOnFillArg != null ? copyTotpOnFillArg : true;
                // A limit of -1 means no truncation, so every kept passkey appears in the log as
                // its rpId plus the last six ID characters.
                final String rpSummary = CollectionsKt.joinToString(
                        parsed, ",", "", "", -1, "...", payload -> payloadSummary(payload));
                Log.i(TAG, "syncSnapshot passkeys=" + parsed.size()
                        + " passwords=" + parsedPasswords.size()
                        + " auth=" + isAuthenticated
                        + " offline=" + isOfflineMode
                        + " enc=" + isVaultEncrypted
                        + " locked=" + isVaultLocked
                        + " rps=[" + rpSummary + "]");
                final String accountLabel = call.argument("accountLabel");
                // Only the filtered lists reach the store; a missing accountLabel is stored as an
                // empty string.
                store.writeSyncedSnapshot(parsed, parsedPasswords, isAuthenticated, isOfflineMode, isVaultEncrypted, isVaultLocked, copyTotpOnFill, accountLabel != null ? accountLabel : "");
                result.success(Boolean.TRUE);
                return;
            }
            case "drainPendingEvents": {
                final List<PendingPasskeyEvent> drained = store.drainPendingEvents();
                // Capacity is sized from drained. Each event is turned into a map with toMap so
                // the channel codec can send it.
                final List<Object> out = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(drained, 10));
                for (final PendingPasskeyEvent e : drained) {
                    out.add(e.toMap());
                }
                Log.i(TAG, "drainPendingEvents count=" + out.size());
                result.success(out);
                return;
            }
            case "ackPendingEvents": {
                // Event IDs from Dart go to the store; a missing list becomes empty and the call
                // still answers TRUE.
                final List<String> rawIds = call.argument("eventIds");
                final List<String> ids = rawIds != null ? rawIds : emptyList;
                Log.i(TAG, "ackPendingEvents count=" + ids.size());
                store.ackPendingEvents(ids);
                result.success(Boolean.TRUE);
                return;
            }
            case "clearSnapshot": {
                Log.i(TAG, "clearSnapshot invoked");
                store.clearAll();
                result.success(Boolean.TRUE);
                return;
            }
            case "openSystemSettings": {
                // Dart receives whether any settings screen could be started, not whether the user
                // enabled the provider.
                result.success(openCredentialProviderSettings(activity));
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Builds the log label; for rpId example.com and credential ID abcdefgh12 it yields
     * example.com:efgh12, and IDs of six characters or fewer are kept whole.
     */
    private static CharSequence payloadSummary(PasskeyCredentialPayload payload) {
        return payload.getRpId() + ":" + StringsKt.takeLast(payload.getCredentialId(), 6);
    }

    /**
     * Open the most specific settings screen available, in descending order
     * of preference. Returns true on the first successful startActivity call,
     * false if none could be started.
     *
     * Order:
     *  1. {@code android.settings.CREDENTIAL_PROVIDER} (API 34+).
     *  2. REQUEST_SET_AUTOFILL_SERVICE (API 26+).
     *  3. SYNC_SETTINGS.
     *  4. SETTINGS - top-level Settings page.
     */
    private boolean openCredentialProviderSettings(Activity activity) {
        // Candidates are added only when the running API level offers them, so a device on API 30
        // tries autofill, then sync, then top-level settings.
        final List<Intent> candidates = CollectionsKt.createListBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            final Intent i = new Intent("android.settings.CREDENTIAL_PROVIDER");
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            candidates.add(i);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent i = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            candidates.add(i);
        }
        candidates.add(new Intent(Settings.ACTION_SYNC_SETTINGS));
        candidates.add(new Intent(Settings.ACTION_SETTINGS));

        // build produces the final list. The first intent whose startActivity does not throw (for
        // example with ActivityNotFoundException) ends the search.
        for (final Intent intent : CollectionsKt.build(candidates)) {
            try {
                activity.startActivity(intent);
                return true;
            } catch (Throwable ignored) {
                // try next
            }
        }
        return false;
    }

    /**
     * Must run before Dart can reach the channel. The handler passes the given activity to every
     * call, and registering this bridge as active lets notifications reach it.
     */
    public void attach(Activity activity, FlutterEngine engine) {
        activityRef = new WeakReference<>(activity);
        activeBridgeRef = new WeakReference<>(this);
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(activity, call, result));
    }

    /**
     * With channel cleared, any notification runnable still queued returns early and sends
     * nothing.
     */
    public void detach() {
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        activityRef = null;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Callable from any thread: the work is posted to the main looper, where Flutter requires
         * invokeMethod to run, and the active bridge is looked up only when the runnable executes.
         */
        public static void notifyPendingEventsChanged() {
            new Handler(Looper.getMainLooper()).post(() -> {
                final WeakReference<PasskeyProviderBridge> ref = activeBridgeRef;
                final PasskeyProviderBridge bridge = ref != null ? ref.get() : null;
                if (bridge == null || bridge.channel == null) return;
                bridge.channel.invokeMethod("onPendingEventsChanged", null);
            });
        }
    }

    public static final Companion Companion = new Companion();
}
