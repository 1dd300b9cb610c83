/*
 * Serves Android Credential Manager provider intents that create or fetch passkeys and passwords.
 * onCreate reads the intent action and sends it to one of four handlers, or to the vault-unlock
 * prompt. Each handler takes the provider request from the intent with PendingIntentHandler,
 * checks the caller origin, RP ID, credential id or record id, and reads one PasskeyVaultStore
 * snapshot; a locked vault stops the handler with an unlock prompt. Work that yields a credential
 * runs only after verifyUserAndRun succeeds, and every outcome, success or typed exception, goes
 * back in a result Intent set with RESULT_OK before the activity finishes. The public static on...
 * methods take the activity explicitly and call its private helpers, so code outside the class can
 * finish a request from a dialog button or a verification outcome.
 */
package com.weltatro.totp.passkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.domerrors.NotAllowedError;
import androidx.credentials.exceptions.domerrors.NotSupportedError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;
import androidx.credentials.provider.PendingIntentHandler;
import androidx.credentials.provider.ProviderCreateCredentialRequest;
import androidx.credentials.provider.ProviderGetCredentialRequest;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.weltatro.totp.MainActivity;
import com.weltatro.totp.autofill.AutofillTarget;
import com.weltatro.totp.autofill.PasswordCredentialPayload;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.CreatePasswordCallback;
import unnamed.PasswordFillCallback;
import unnamed.PromptClickListener;
import unnamed.UnavailableCallback;
import unnamed.UnlockPromptListener;
import unnamed.VerifyCancelCallback;

/**
 * 无界面活动：接收 Android Credential Manager 交付的 Provider intent，
 * 解析 API 34 Provider SDK 请求，弹系统生物识别后签名 WebAuthn/ES256
 * 断言并写回 GetCredentialResponse / CreatePublicKeyCredentialResponse。
 */
public final class PasskeyProviderActivity extends FragmentActivity {
    /**
     * String extra holding the id of the passkey picked for a get request. handleGetPasskey trims
     * and normalizes it before lookup, and an absent or blank value fails the request.
     */
    public static final String EXTRA_CREDENTIAL_ID = "credential_id";
    /**
     * Long extra naming the password record to fill. An absent extra reads as -1, and
     * handleGetPassword rejects any value of 0 or below.
     */
    public static final String EXTRA_RECORD_ID = "record_id";
    /**
     * onCreate compares the intent action exactly against these action strings. Any other action
     * finishes the activity without setting a result.
     */
    public static final String ACTION_GET_PASSKEY = "com.weltatro.totp.ACTION_GET_PASSKEY";
    public static final String ACTION_CREATE_PASSKEY = "com.weltatro.totp.ACTION_CREATE_PASSKEY";
    public static final String ACTION_GET_PASSWORD = "com.weltatro.totp.ACTION_GET_PASSWORD";
    public static final String ACTION_CREATE_PASSWORD = "com.weltatro.totp.ACTION_CREATE_PASSWORD";
    public static final String ACTION_UNLOCK_VAULT = "com.weltatro.totp.ACTION_UNLOCK_VAULT";
    private static final String TAG = "LcPasskeyActivity";

    /**
     * The error travels inside the result Intent, so RESULT_OK is set even on failure and
     * Credential Manager reads the exception from the Intent. finish does not stop the calling
     * method, so every caller returns right after this call.
     */
    private final void failCreate(CreateCredentialException error) {
        Intent result = new Intent();
        PendingIntentHandler.Companion.setCreateCredentialException(result, error);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * This is the get-side twin of failCreate: the exception is packed into a result Intent with
     * RESULT_OK and the activity finishes. Callers must also return.
     */
    private final void failGet(GetCredentialException error) {
        Intent result = new Intent();
        PendingIntentHandler.Companion.setGetCredentialException(result, error);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * The checks run in a fixed order: request type, caller origin, JSON parse, RP ID, algorithm,
     * vault lock, excluded credentials, then sign-in state. The first failure ends the request,
     * and each later step relies on values the earlier steps produced.
     */
    private final void handleCreatePasskey() {
        Intent intent = getIntent();
        ProviderCreateCredentialRequest providerRequest = PendingIntentHandler.Companion.retrieveProviderCreateCredentialRequest(intent);
        CreateCredentialRequest callingRequest = providerRequest != null ? providerRequest.getCallingRequest() : null;
        // Only a public-key create request passes this step, since password creation comes in
        // under its own action. A null provider request also ends here, which makes the
        // providerRequest dereferences below safe.
        CreatePublicKeyCredentialRequest publicKeyRequest = callingRequest instanceof CreatePublicKeyCredentialRequest ? (CreatePublicKeyCredentialRequest) callingRequest : null;
        if (publicKeyRequest == null) {
            failCreate(new CreateCredentialUnknownException("Missing CreatePublicKeyCredentialRequest"));
            return;
        }
        // The origin is derived from the calling app info, not from the request JSON. A null or
        // blank result means the caller could not be verified and yields NotAllowedError.
        String origin = OriginResolver.INSTANCE.resolveOrigin(providerRequest.getCallingAppInfo());
        if ((origin == null || StringsKt.isBlank(origin))) {
            failCreate(new CreatePublicKeyCredentialDomException(new NotAllowedError(), "Unverified caller origin"));
            return;
        }
        JSONObject requestJson;
        // A requestJson that cannot be parsed ends the request with an unknown exception instead
        // of throwing out of onCreate.
        try {
            requestJson = new JSONObject(publicKeyRequest.getRequestJson());
        } catch (Throwable th) {
            failCreate(new CreateCredentialUnknownException("Malformed requestJson"));
            return;
        }
        JSONObject rpObj = requestJson.optJSONObject("rp");
        // rp.id is trimmed. A missing rp object or id gives an empty string, which the fallback
        // below may fill.
        String rpId = rpObj != null ? StringsKt.trim(rpObj.optString("id", "")).toString() : null;
        if (rpId == null) {
            rpId = "";
        }
        if (rpId.length() <= 0 && StringsKt.startsWith(origin, "https://", true)) {
            try {
                URI uri = new URI(origin);
                String host = uri.getHost();
                rpId = host != null ? StringsKt.trim(host).toString() : null;
                if (rpId == null) {
                    rpId = "";
                }
            } catch (Throwable th) {
                rpId = "";
            }
        }
        // rp.name defaults to the RP ID when the key is absent. A present but blank name, or a
        // missing rp object, also falls back to the RP ID.
        String rpName = rpObj != null ? StringsKt.trim(rpObj.optString("name", rpId)).toString() : null;
        if (rpName == null) {
            rpName = "";
        }
        if (rpName.length() == 0) {
            rpName = rpId;
        }
        // An empty RP ID, or one that OriginResolver does not accept for the caller's origin, is
        // refused before the vault is touched. The log records both values.
        if (rpId.length() == 0 || !OriginResolver.INSTANCE.isRpIdValidForOrigin(rpId, origin)) {
            Log.w(TAG, "Create rejected: rpId='" + rpId + "' origin='" + origin + "'");
            failCreate(new CreatePublicKeyCredentialDomException(new NotAllowedError(), "RP ID does not match origin"));
            return;
        }
        // An absent or empty pubKeyCredParams list counts as supporting ES256. Otherwise at least
        // one entry must have type "public-key" and alg -7. For example, [{-257},{-7}] matches on
        // the second entry, while [{-257}] alone gives NotSupportedError. The null check inside
        // areEqual short-circuits, so optInt never runs on a null entry.
        JSONArray params = requestJson.optJSONArray("pubKeyCredParams");
        boolean supportsEs256 = params == null || params.length() == 0;
        if (params != null) {
            int paramsCount = params.length();
            for (int i = 0; i < paramsCount; i++) {
                JSONObject param = params.optJSONObject(i);
                if (Intrinsics.areEqual(param != null ? param.optString("type") : null, "public-key") && param.optInt("alg") == -7) {
                    supportsEs256 = true;
                    break;
                }
            }
        }
        if (!supportsEs256) {
            failCreate(new CreatePublicKeyCredentialDomException(new NotSupportedError(), "Only ES256 (-7) is supported"));
            return;
        }
        // The store and a single snapshot are created once and reused for the lock state, the
        // exclude list and the sign-in state, so all three checks see the same vault state.
        Context applicationContext = getApplicationContext();
        Objects.requireNonNull(applicationContext);
        PasskeyVaultStore store = new PasskeyVaultStore(applicationContext);
        PasskeyVaultSnapshot snapshot = store.readSnapshot();
        // A locked vault shows the unlock prompt in create mode, so both buttons report a
        // CreateCredentialCancellationException.
        if (snapshot.isVaultLocked()) {
            showUnlockPrompt(true);
            return;
        }
        // Only stored passkeys whose RP ID equals this request's RP ID, ignoring case in the root
        // locale, are compared against excludeCredentials. Both sides are normalized with
        // normalizeCredentialId, so differently encoded forms of one id still collide.
        JSONArray excludeList = requestJson.optJSONArray("excludeCredentials");
        if (excludeList != null) {
            String rpLower = rpId.toLowerCase(Locale.ROOT);
            ArrayList<PasskeyCredentialPayload> sameRp = new ArrayList<>();
            for (PasskeyCredentialPayload passkey : snapshot.getPasskeys()) {
                if (passkey.getRpId().toLowerCase(Locale.ROOT).equals(rpLower)) {
                    sameRp.add(passkey);
                }
            }
            ArrayList<String> existingIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sameRp, 10));
            for (PasskeyCredentialPayload passkey : sameRp) {
                existingIds.add(PasskeyVaultStore.normalizeCredentialId(passkey.getCredentialId()));
            }
            Set<String> existing = CollectionsKt.toSet(existingIds);
            int excludeCount = excludeList.length();
            for (int i = 0; i < excludeCount; i++) {
                JSONObject entry = excludeList.optJSONObject(i);
                String id = entry != null ? StringsKt.trim(entry.optString("id", "")).toString() : null;
                if (id == null) {
                    id = "";
                }
                // Blank excluded ids are skipped. A non-blank id that equals a stored credential
                // id for the same RP, both in normalized base64url form, ends creation with InvalidStateError.
                if ((id.length() > 0) && existing.contains(PasskeyVaultStore.normalizeCredentialId(id))) {
                    failCreate(new CreatePublicKeyCredentialDomException(new InvalidStateError(), "A passkey for this account already exists"));
                    return;
                }
            }
        }
        // User fields are trimmed. A missing user object gives empty strings, and displayName
        // defaults to the user name when that key is absent.
        JSONObject user = requestJson.optJSONObject("user");
        String userName = user != null ? StringsKt.trim(user.optString("name", "")).toString() : null;
        if (userName == null) {
            userName = "";
        }
        String displayName = user != null ? StringsKt.trim(user.optString("displayName", userName)).toString() : null;
        if (displayName == null) {
            displayName = "";
        }
        String userId = user != null ? StringsKt.trim(user.optString("id", "")).toString() : null;
        if (userId == null) {
            userId = "";
        }
        // The challenge is passed through as base64url text and is empty when missing. No length
        // or format check happens here.
        String challengeBase64Url = StringsKt.trim(requestJson.optString("challenge", "")).toString();
        // The signed-in state of the snapshot is handed to createPasskey as its last argument.
        boolean requiresUserVerification = snapshot.isAuthenticated();

        // A user who is not signed in never reaches creation directly. Offline mode shows a
        // warning whose positive button continues to verification; otherwise the dialog only
        // offers to open the main app or cancel. Both dialogs are non-cancelable, so a button
        // press is the only way out.
        if (!snapshot.isAuthenticated()) {
            if (snapshot.isOfflineMode()) {
                // 本地离线模式：弹窗提示风险，但允许选择
                final String finalUserName = userName;
                final String finalRpId = rpId;
                final String finalRpName = rpName;
                final String finalUserId = userId;
                final String finalDisplayName = displayName;
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("离线模式保存通行密钥风险提示")
                        .setMessage("您当前处于离线本地模式，此通行密钥仅加密保存在本机，不会自动云端同步。若卸载应用或清空数据，将永久无法登录「" + rpId + "」。")
                        .setCancelable(false)
                        .setPositiveButton("仍要离线保存", (dialog, which) -> {
                            proceedBiometricAndCreate(
                                    finalUserName, finalRpId, this, finalRpName, challengeBase64Url, finalUserId, finalDisplayName,
                                    origin, publicKeyRequest, providerRequest, requiresUserVerification, store);
                        })
                        .setNegativeButton("取消", new PromptClickListener(this, 2))
                        .show();
            } else {
                // 未登录、未离线模式：拒绝保存，提示先登录
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("请先登录 KeyNest")
                        .setMessage("通行密钥一旦创建，私钥无法通过账号密码重建。为避免重装或清除数据导致账号永久锁死，请先打开 KeyNest 登录账号开启云端加密同步，或改用设备自带通行密钥。")
                        .setCancelable(false)
                        .setPositiveButton("打开 KeyNest", new PromptClickListener(this, 0))
                        .setNegativeButton("取消", new PromptClickListener(this, 1))
                        .show();
            }
            // The activity stays open with no result set until a dialog button finishes it.
            return;
        }

        // A signed-in user goes straight to verification with the same arguments the offline path
        // passes.
        proceedBiometricAndCreate(
                userName, rpId, this, rpName, challengeBase64Url, userId, displayName,
                origin, publicKeyRequest, providerRequest, requiresUserVerification, store);
    }

    /**
     * The main app is opened first, then the request ends as cancelled. launchMainApp swallows any
     * launch failure, so the cancellation is still reported.
     */
    public static void onSignInRedirect(PasskeyProviderActivity activity, DialogInterface dialog, int which) {
        activity.launchMainApp();
        activity.failCreate(new CreateCredentialCancellationException("Redirected to sign in"));
    }

    /**
     * Ends the create request as cancelled when the user declines on the not-signed-in dialog.
     */
    public static void onUnauthenticatedSaveCancel(PasskeyProviderActivity activity, DialogInterface dialog, int which) {
        activity.failCreate(new CreateCredentialCancellationException("User cancelled unauthenticated save"));
    }

    /**
     * Ends the create request as cancelled when the user declines the offline-save warning.
     */
    public static void onOfflineSaveCancel(PasskeyProviderActivity activity, DialogInterface dialog, int which) {
        activity.failCreate(new CreateCredentialCancellationException("User cancelled offline save"));
    }

    /**
     * Key creation, storage and the response all happen inside the success action. A failed or
     * cancelled verification therefore leaves the vault unchanged. The prompt subtitle is "rpId ·
     * userName", for example "example.com · alice", or just the RP ID when the user name is empty.
     */
    private static final void proceedBiometricAndCreate(
            String userName,
            String rpId,
            PasskeyProviderActivity activity,
            String rpName,
            String challengeBase64Url,
            String userId,
            String displayName,
            String origin,
            CreatePublicKeyCredentialRequest publicKeyRequest,
            ProviderCreateCredentialRequest providerRequest,
            boolean requiresUserVerification,
            PasskeyVaultStore store) {

        activity.verifyUserAndRun(
                "保存通行密钥到 KeyNest",
                userName.length() > 0 ? rpId + " · " + userName : rpId,
                new VerifyCancelCallback(activity, 1),
                () -> {
                    // The request's clientDataHash and the calling package go to createPasskey
                    // along with the RP and user fields. The returned object supplies both the
                    // stored credential and the registration JSON sent back.
                    CreatedPasskeyResult created = PasskeyCrypto.INSTANCE.createPasskey(
                            rpId,
                            rpName,
                            challengeBase64Url,
                            userId,
                            userName,
                            displayName,
                            origin,
                            publicKeyRequest.getClientDataHash(),
                            providerRequest.getCallingAppInfo().getPackageName(),
                            true,
                            requiresUserVerification
                    );
                    String effectiveOrigin = StringsKt.startsWith(origin, "https://", false) ? origin : "https://" + rpId;
                    // The credential is recorded and listeners are notified before the response is
                    // written. A failure thrown in either step leaves the activity without a
                    // result.
                    store.recordNativeCreated(created.getCredential(), rpName, effectiveOrigin);
                    PasskeyProviderBridge.Companion.notifyPendingEventsChanged();
                    Intent result = new Intent();
                    // The registration JSON from createPasskey becomes the
                    // CreatePublicKeyCredentialResponse that the calling app receives.
                    PendingIntentHandler.Companion.setCreateCredentialResponse(
                            result,
                            new CreatePublicKeyCredentialResponse(created.getRegistrationResponseJson())
                    );
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Ends the passkey create request as cancelled. It returns Unit so a Kotlin-typed function can
     * use it as its body.
     */
    public static Unit onCreatePasskeyCancel(PasskeyProviderActivity activity) {
        activity.failCreate(new CreateCredentialCancellationException("User cancelled"));
        return Unit.INSTANCE;
    }

    /**
     * This is the password counterpart of passkey creation. It checks the request and vault lock,
     * builds an optional origin and a display title from the caller, then saves only after
     * verification.
     */
    private final void handleCreatePassword() {
        Intent intent = getIntent();
        ProviderCreateCredentialRequest providerRequest = PendingIntentHandler.Companion.retrieveProviderCreateCredentialRequest(intent);
        CreateCredentialRequest callingRequest = providerRequest != null ? providerRequest.getCallingRequest() : null;
        CreatePasswordRequest passwordRequest = callingRequest instanceof CreatePasswordRequest ? (CreatePasswordRequest) callingRequest : null;
        // A null provider request or a request of another type fails as unknown. No origin check
        // is made at this point.
        if (providerRequest == null || passwordRequest == null) {
            failCreate(new CreateCredentialUnknownException("Missing CreatePasswordRequest"));
            return;
        }
        Context applicationContext = getApplicationContext();
        Objects.requireNonNull(applicationContext);
        PasskeyVaultStore store = new PasskeyVaultStore(applicationContext);
        PasskeyVaultSnapshot snapshot = store.readSnapshot();
        // A locked vault shows the unlock prompt in create mode.
        if (snapshot.isVaultLocked()) {
            showUnlockPrompt(true);
            return;
        }
        AutofillTarget target = CredentialManagerPasswordHelper.INSTANCE.resolveCallerTarget(providerRequest.getCallingAppInfo());
        String origin = null;
        if (target != null) {
            String webDomain = target.getWebDomain();
            if (webDomain != null) {
                String scheme = !Intrinsics.areEqual(target.getWebScheme(), "http") ? "https" : "http";
                origin = scheme + "://" + webDomain;
            }
        }
        // The title is the web domain, then the calling package, and finally a fixed app label
        // when no target was resolved at all.
        String title = target != null ? target.getWebDomain() : null;
        if (title == null) {
            title = target != null ? target.getCallingPackage() : "KeyNest";
        }
        // The username is trimmed and may be empty, but the password is kept as given. An empty
        // password fails the request, while a whitespace-only password is accepted.
        String username = StringsKt.trim(passwordRequest.getId()).toString();
        String password = passwordRequest.getPassword();
        if (password.length() == 0) {
            failCreate(new CreateCredentialUnknownException("Empty password"));
            return;
        }
        String prompt = "保存密码到 KeyNest";
        // The subtitle reads "title · username", or just the title when the username is empty.
        String subtitle = username.length() > 0 ? title + " · " + username : title;

        // The save is handed over as the success action, so nothing is written unless verification
        // succeeds.
        verifyUserAndRun(
                prompt,
                subtitle,
                new VerifyCancelCallback(this, 2),
                new CreatePasswordCallback(store, username, password, title, origin, target, this)
        );
    }

    /**
     * Ends the password create request as cancelled.
     */
    public static Unit onCreatePasswordCancel(PasskeyProviderActivity activity) {
        activity.failCreate(new CreateCredentialCancellationException("User cancelled"));
        return Unit.INSTANCE;
    }

    /**
     * Stores the password with the caller's package (null when no target was resolved), notifies
     * listeners, and answers with an empty CreatePasswordResponse.
     */
    public static Unit onPasswordSaveVerified(PasskeyVaultStore store, String username, String password, String title,
            String origin, AutofillTarget target, PasskeyProviderActivity activity) {
        store.recordNativePasswordSaved(username, password, title, origin, target != null ? target.getCallingPackage() : null);
        PasskeyProviderBridge.Companion.notifyPendingEventsChanged();
        Intent result = new Intent();
        PendingIntentHandler.Companion.setCreateCredentialResponse(result, new CreatePasswordResponse());
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
        return Unit.INSTANCE;
    }

    /**
     * Only the first GetPublicKeyCredentialOption in the request is used, and any later ones are
     * ignored. The credential itself is chosen by the intent extra, not by the request's allow
     * list.
     */
    private final void handleGetPasskey() {
        Intent intent = getIntent();
        GetPublicKeyCredentialOption option = null;
        ProviderGetCredentialRequest providerRequest = PendingIntentHandler.Companion.retrieveProviderGetCredentialRequest(intent);
        if (providerRequest != null && providerRequest.getCredentialOptions() != null) {
            for (CredentialOption element : providerRequest.getCredentialOptions()) {
                if (element instanceof GetPublicKeyCredentialOption) {
                    option = (GetPublicKeyCredentialOption) element;
                    break;
                }
            }
        }
        String credentialExtra = intent != null ? intent.getStringExtra(EXTRA_CREDENTIAL_ID) : null;
        String credentialId = credentialExtra != null ? StringsKt.trim(credentialExtra).toString() : null;
        if (credentialId == null) {
            credentialId = "";
        }
        // A missing provider request, a missing public-key option or a blank credential id all
        // fail with the same unknown exception.
        if (providerRequest == null || option == null || credentialId.length() == 0) {
            failGet(new GetCredentialUnknownException("Missing GetPublicKeyCredentialOption"));
            return;
        }
        String origin = OriginResolver.INSTANCE.resolveOrigin(providerRequest.getCallingAppInfo());
        if ((origin == null || StringsKt.isBlank(origin))) {
            failGet(new GetPublicKeyCredentialDomException(new NotAllowedError(), "Unverified caller origin"));
            return;
        }
        Context applicationContext = getApplicationContext();
        Objects.requireNonNull(applicationContext);
        PasskeyVaultStore store = new PasskeyVaultStore(applicationContext);
        PasskeyVaultSnapshot snapshot = store.readSnapshot();
        // A locked vault shows the unlock prompt in get mode, so the buttons report a
        // GetCredentialCancellationException.
        if (snapshot.isVaultLocked()) {
            showUnlockPrompt(false);
            return;
        }
        // Both the extra and every stored id are normalized before comparing, and the first match
        // wins. No match yields NotAllowedError.
        String targetId = PasskeyVaultStore.Companion.normalizeCredentialId(credentialId);
        PasskeyCredentialPayload payload = null;
        for (PasskeyCredentialPayload candidate : snapshot.getPasskeys()) {
            if (Intrinsics.areEqual(PasskeyVaultStore.Companion.normalizeCredentialId(candidate.getCredentialId()), targetId)) {
                payload = candidate;
                break;
            }
        }
        final PasskeyCredentialPayload credential = payload;
        if (credential == null) {
            failGet(new GetPublicKeyCredentialDomException(new NotAllowedError(), "Credential not found"));
            return;
        }

        // The stored credential's RP ID must be valid for the calling origin. A passkey saved for
        // one RP is refused to a caller whose origin it does not cover.
        if (!OriginResolver.INSTANCE.isRpIdValidForOrigin(credential.getRpId(), origin)) {
            failGet(new GetPublicKeyCredentialDomException(new NotAllowedError(), "Origin mismatch"));
            return;
        }
        // Unlike the create path, an unparsable request JSON does not fail here. It falls back to
        // an empty object, so the challenge becomes an empty string.
        JSONObject requestJson = null;
        boolean hasUserName = true;
        try {
            requestJson = new JSONObject(option.getRequestJson());
        } catch (Throwable th) {
            requestJson = new JSONObject();
        }
        String challengeBase64Url = StringsKt.trim(requestJson.optString("challenge", "")).toString();
        String accountLabel = credential.getUserName();
        if (StringsKt.isBlank(accountLabel)) {
            hasUserName = false;
        }
        // A blank user name falls back to the RP ID. For example, RP "example.com" with no user
        // name gives the subtitle "example.com · example.com".
        String shownLabel = hasUserName ? accountLabel : credential.getRpId();
        String subtitle = credential.getRpId() + " · " + shownLabel;

        // option is reassigned in the search loop above, so this effectively final copy lets the
        // lambda capture it.
        final GetPublicKeyCredentialOption selectedOption = option;
        verifyUserAndRun(
                "验证身份以登录",
                subtitle,
                new VerifyCancelCallback(this, 0),
                () -> {
                    // The assertion is signed only after verification, using the option's
                    // clientDataHash, the calling package and the signed-in state from the same
                    // snapshot.
                    String signedJson = PasskeyCrypto.INSTANCE.signAssertion(
                            credential,
                            challengeBase64Url,
                            origin,
                            selectedOption.getClientDataHash(),
                            providerRequest.getCallingAppInfo().getPackageName(),
                            snapshot.isAuthenticated()
                    );
                    // Use is recorded under the stored, unnormalized credential id, and listeners
                    // are notified before the response is written.
                    store.recordNativeUsed(credential.getCredentialId());
                    PasskeyProviderBridge.Companion.notifyPendingEventsChanged();
                    Intent result = new Intent();
                    PendingIntentHandler.Companion.setGetCredentialResponse(
                            result, new GetCredentialResponse(new PublicKeyCredential(signedJson))
                    );
                    setResult(Activity.RESULT_OK, result);
                    finish();
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Ends the passkey get request as cancelled.
     */
    public static Unit onGetPasskeyCancel(PasskeyProviderActivity activity) {
        activity.failGet(new GetCredentialCancellationException("User cancelled"));
        return Unit.INSTANCE;
    }

    /**
     * The record id comes from the intent extra. It counts only if that record is also among the
     * matches for the caller and the option's allowed user ids.
     */
    private final void handleGetPassword() {
        Intent intent = getIntent();
        ProviderGetCredentialRequest providerRequest = PendingIntentHandler.Companion.retrieveProviderGetCredentialRequest(intent);
        GetPasswordOption passwordOption = null;
        if (providerRequest != null && providerRequest.getCredentialOptions() != null) {
            for (CredentialOption element : providerRequest.getCredentialOptions()) {
                if (element instanceof GetPasswordOption) {
                    passwordOption = (GetPasswordOption) element;
                    break;
                }
            }
        }
        // A missing extra reads as -1, so the check below also rejects any absent, zero or
        // negative id.
        long recordId = intent != null ? intent.getLongExtra(EXTRA_RECORD_ID, -1L) : -1L;
        if (providerRequest == null || passwordOption == null || recordId <= 0) {
            failGet(new GetCredentialUnknownException("Missing GetPasswordOption"));
            return;
        }
        Context applicationContext = getApplicationContext();
        Objects.requireNonNull(applicationContext);
        PasskeyVaultStore store = new PasskeyVaultStore(applicationContext);
        PasskeyVaultSnapshot snapshot = store.readSnapshot();
        if (snapshot.isVaultLocked()) {
            showUnlockPrompt(false);
            return;
        }

        CredentialManagerPasswordHelper helper = CredentialManagerPasswordHelper.INSTANCE;
        AutofillTarget target = helper.resolveCallerTarget(providerRequest.getCallingAppInfo());
        // The candidates are first filtered against the caller target and allowedUserIds. A record
        // id that exists in the vault but does not match this caller is therefore not found, and
        // the request fails with the "origin mismatch" message.
        List<PasswordCredentialPayload> matches = helper.matchPasswordsForOption(target, snapshot.getPasswords(), passwordOption.getAllowedUserIds());
        PasswordCredentialPayload selected = null;
        for (PasswordCredentialPayload candidate : matches) {
            if (candidate.getRecordId() == recordId) {
                selected = candidate;
                break;
            }
        }

        final PasswordCredentialPayload credential = selected;
        if (credential == null) {
            failGet(new GetCredentialUnknownException("Credential not found or origin mismatch"));
            return;
        }

        // The prompt base is the record title, or the username when the title is blank. The
        // subtitle adds " · username" only for a non-empty username.
        String base = credential.getTitle();
        if (StringsKt.isBlank(base)) {
            base = credential.getUsername();
        }
        boolean hasUsername = credential.getUsername().length() > 0;
        String subtitle = hasUsername ? base + " · " + credential.getUsername() : base;

        // Filling happens only in the success action, so a cancelled or unavailable verification
        // releases no secret.
        verifyUserAndRun(
                "验证身份以填充密码",
                subtitle,
                new VerifyCancelCallback(this, 3),
                new PasswordFillCallback(this, snapshot, credential, store)
        );
    }

    /**
     * Ends the password get request as cancelled.
     */
    public static Unit onGetPasswordCancel(PasskeyProviderActivity activity) {
        activity.failGet(new GetCredentialCancellationException("User cancelled"));
        return Unit.INSTANCE;
    }

    /**
     * The helper may copy a TOTP code for the record, use is recorded by record id, and the
     * username and password are returned as a PasswordCredential.
     */
    public static Unit onPasswordFillVerified(PasskeyProviderActivity activity, PasskeyVaultSnapshot snapshot,
            PasswordCredentialPayload payload, PasskeyVaultStore store) {
        CredentialManagerPasswordHelper helper = CredentialManagerPasswordHelper.INSTANCE;
        Context applicationContext = activity.getApplicationContext();
        helper.copyTotpIfEnabled(applicationContext, snapshot, payload);
        store.recordNativePasswordUsed(payload.getRecordId());
        Intent result = new Intent();
        PendingIntentHandler.Companion.setGetCredentialResponse(result,
                new GetCredentialResponse(new PasswordCredential(payload.getUsername(), payload.getPassword())));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
        return Unit.INSTANCE;
    }

    /**
     * The main app opens in a new task, and SINGLE_TOP reuses an instance already on top. Launch
     * failures are swallowed so the caller's fail call that follows still runs.
     */
    private final void launchMainApp() {
        try {
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * The dialog is non-cancelable, so only its two buttons end the request. isCreate picks
     * between the create and get exception types.
     */
    private final void showUnlockPrompt(boolean isCreate) {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("保险库已锁定")
            .setMessage("请先打开 KeyNest 解锁端到端加密保险库，再重试凭据操作。")
            .setCancelable(false)
            .setPositiveButton("打开 KeyNest", new UnlockPromptListener(this, isCreate))
            .setNegativeButton("取消", new UnlockPromptListener(isCreate, this))
            .show();
    }

    /**
     * Opens the main app for unlocking, then reports the request as cancelled with a reason of
     * "Vault locked".
     */
    public static void onUnlockPromptOpenApp(PasskeyProviderActivity activity, boolean isCreate, DialogInterface dialog,
            int which) {
        activity.launchMainApp();
        if (isCreate) {
            activity.failCreate(new CreateCredentialCancellationException("Vault locked"));
            return;
        }
        activity.failGet(new GetCredentialCancellationException("Vault locked"));
    }

    /**
     * Reports the request as cancelled with a reason of "Vault locked", without opening the app.
     */
    public static void onUnlockPromptCancel(PasskeyProviderActivity activity, boolean isCreate, DialogInterface dialog,
            int which) {
        if (isCreate) {
            activity.failCreate(new CreateCredentialCancellationException("Vault locked"));
            return;
        }
        activity.failGet(new GetCredentialCancellationException("Vault locked"));
    }

    /**
     * The same authenticator set is used for canAuthenticate and for the prompt, so the pre-check
     * matches what the prompt will accept. Any result other than BIOMETRIC_SUCCESS runs
     * onCancel without showing a prompt.
     */
    private final void verifyUserAndRun(String title, String subtitle, UnavailableCallback onCancel, UnavailableCallback onAuthenticated) {
        BiometricManager manager = BiometricManager.from(this);
        if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No usable biometric or device credential: the user cannot be verified, so the action is not run
            onCancel.invoke();
            return;
        }
        // The main executor runs the callbacks on the UI thread, where setResult and finish are
        // called.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt prompt = new BiometricPrompt(
                this,
                executor,
                new BiometricPrompt.AuthenticationCallback() {
                    // Any terminal error, including the user dismissing the prompt, maps to
                    // onCancel. Single rejected attempts are not overridden, so the prompt stays
                    // open for another try.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        onCancel.invoke();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onAuthenticated.invoke();
                    }
                }
        );
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        // The prompt attaches to this FragmentActivity, so the activity must stay alive until a
        // callback finishes it.
        prompt.authenticate(promptInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before super.onCreate so the window blocks screenshots and display on
        // non-secure screens from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        // Below API 34 the activity finishes at once without setting any result.
        if (Build.VERSION.SDK_INT < 34) {
            finish();
            return;
        }
        Intent intent = getIntent();
        Log.i(TAG, "onCreate action=" + (intent != null ? intent.getAction() : null));
        String action = intent != null ? intent.getAction() : null;
        // A switch on a null String throws NullPointerException, so a missing action is handled
        // before the switch.
        if (action == null) {
            finish();
            return;
        }
        switch (action) {
            case ACTION_CREATE_PASSKEY:
                handleCreatePasskey();
                return;
            case ACTION_CREATE_PASSWORD:
                handleCreatePassword();
                return;
            case ACTION_GET_PASSKEY:
                handleGetPasskey();
                return;
            case ACTION_GET_PASSWORD:
                handleGetPassword();
                return;
            case ACTION_UNLOCK_VAULT:
                // A standalone unlock request is reported on the get side when a button is
                // pressed.
                showUnlockPrompt(false);
                return;
            default:
                finish();
                return;
        }
    }
}
