/*
 * Serves the system's autofill fill and save requests. onFillRequest parses the latest screen,
 * resolves it to a target app or web domain, reads a vault snapshot, matches credentials unless
 * the vault is locked, and passes everything to AutofillPresentationBuilder. onSaveRequest
 * reparses the submitted form and records new credentials through the vault store, then notifies
 * the provider bridge. Every path in both methods answers the callback with success, using a null
 * response or a no-op save on cancellation, missing data or any throwable.
 */
package com.weltatro.totp.passkey;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Log;
import android.view.autofill.AutofillId;

import com.weltatro.totp.autofill.AutofillDomainResolver;
import com.weltatro.totp.autofill.AutofillPresentationBuilder;
import com.weltatro.totp.autofill.AutofillStructureParser;
import com.weltatro.totp.autofill.AutofillTarget;
import com.weltatro.totp.autofill.MatchedPasswordCredential;
import com.weltatro.totp.autofill.ParsedAutofillForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LcAutofillService extends AutofillService {

    private static final String TAG = "LcAutofillService";

    /**
     * Cancellation is checked before any work and again after the vault snapshot and matching,
     * which are the slow steps.
     */
    public void onFillRequest(final FillRequest request, CancellationSignal cancellationSignal, final FillCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onSuccess(null);
        } else {
            try {
                List<FillContext> fillContexts = request.getFillContexts();
                // Only the last fill context's structure (the current screen) is parsed; no
                // structure means nothing to fill.
                FillContext fillContext = CollectionsKt.lastOrNull(fillContexts);
                AssistStructure structure = fillContext != null ? fillContext.getStructure() : null;
                if (structure == null) {
                    callback.onSuccess(null);
                    return;
                }

                // The parser returns the form plus a map from its node keys to AutofillIds. Null
                // means no usable form, so nothing is offered.
                Pair<ParsedAutofillForm, HashMap<String, AutofillId>> parsed = AutofillStructureParser.INSTANCE.parseStructure(structure);
                if (parsed == null) {
                    callback.onSuccess(null);
                    return;
                }

                ParsedAutofillForm form = parsed.getFirst();
                Map<String, AutofillId> nodeIdsByKey = parsed.getSecond();
                AutofillDomainResolver resolver = AutofillDomainResolver.INSTANCE;
                AutofillTarget target = resolver.resolveTarget(form.getCallingPackage(), form.getWebDomain(), form.getWebScheme());
                PasskeyVaultStore store = new PasskeyVaultStore(Objects.requireNonNull(getApplicationContext()));
                PasskeyVaultSnapshot snapshot = store.readSnapshot();
                // With a locked vault no matching runs, and the builder then adds only the
                // search-or-unlock dataset.
                List<MatchedPasswordCredential> credentials = snapshot.isVaultLocked() ? CollectionsKt.emptyList() : resolver.matchCredentials(target, snapshot.getPasswords());
                // This second check answers a request cancelled while the vault was being read,
                // before any response is built.
                if (cancellationSignal.isCanceled()) {
                    callback.onSuccess(null);
                    return;
                }

                AutofillPresentationBuilder presentationBuilder = AutofillPresentationBuilder.INSTANCE;
                Context context = getApplicationContext();
                FillResponse response = presentationBuilder.buildFillResponse(context, request, form, nodeIdsByKey, target, credentials, snapshot.isVaultLocked(), snapshot.isVaultEncrypted());
                String callingPackage = target.getCallingPackage();
                String webDomain = target.getWebDomain();
                if (webDomain == null) {
                    webDomain = "-";
                }

                // Logs only the package, the domain ("-" when absent), the match count and the
                // lock state, never credential values.
                Log.i(TAG, "onFillRequest pkg=" + callingPackage + " web=" + webDomain + " matches=" + credentials.size() + " locked=" + snapshot.isVaultLocked());
                callback.onSuccess(response);
                return;
            } catch (Throwable error) {
                Log.w(TAG, "onFillRequest error: " + error.getClass().getSimpleName() + ": " + error.getMessage());
                callback.onSuccess(null);
                return;
            }
        }
    }

    /**
     * Saves only when the form has saveable credentials and offers save, the vault is unlocked or
     * unencrypted, the target is not insecure HTTP, and no strong match already holds the same
     * pair.
     */
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        try {
            List<FillContext> fillContexts = request.getFillContexts();
            FillContext fillContext = CollectionsKt.lastOrNull(fillContexts);
            AssistStructure structure = fillContext != null ? fillContext.getStructure() : null;
            Pair<ParsedAutofillForm, HashMap<String, AutofillId>> parsed = structure != null ? AutofillStructureParser.INSTANCE.parseStructure(structure) : null;
            ParsedAutofillForm form = parsed != null ? parsed.getFirst() : null;
            if (form != null && form.getHasSaveableCredentials() && form.getShouldOfferSave()) {
                PasskeyVaultStore store = new PasskeyVaultStore(Objects.requireNonNull(getApplicationContext()));
                PasskeyVaultSnapshot snapshot = store.readSnapshot();
                if (!snapshot.isVaultLocked() || !snapshot.isVaultEncrypted()) {
                    AutofillDomainResolver resolver = AutofillDomainResolver.INSTANCE;
                    AutofillTarget target = resolver.resolveTarget(form.getCallingPackage(), form.getWebDomain(), form.getWebScheme());
                    if (target.isInsecureHttp()) {
                        callback.onSuccess();
                        return;
                    }

                    String webDomain = target.getWebDomain();
                    // The URL is always built with https from the domain alone; insecure HTTP
                    // targets returned above.
                    String webUrl = webDomain != null ? "https://" + webDomain : null;
                    // The username is trimmed before both comparison and storage, while the
                    // password is kept exactly as submitted.
                    String username = StringsKt.trim(form.getSubmittedUsername()).toString();
                    String password = form.getSubmittedPassword();
                    List<MatchedPasswordCredential> matches = resolver.matchCredentials(target, snapshot.getPasswords());
                    // Skip saving when a strong match already holds exactly these credentials
                    boolean alreadySaved = false;
                    if (!matches.isEmpty()) {
                        for (MatchedPasswordCredential candidate : matches) {
                            // All three conditions must hold. A match scoring 85 with the same
                            // username and password skips the save, but one scoring 70 with
                            // identical values is still saved as new.
                            if ((candidate.getScore() >= 80 && Intrinsics.areEqual(candidate.getCredential().getUsername(), username)) && Intrinsics.areEqual(candidate.getCredential().getPassword(), password)) {
                                alreadySaved = true;
                                break;
                            }
                        }
                    }

                    if (alreadySaved) {
                        callback.onSuccess();
                        return;
                    }

                    String callingPackage = target.getCallingPackage();
                    // The issuer is looked up in the built-in map keyed by package name and is
                    // used only when there is no web domain.
                    String issuer = AutofillDomainResolver.INSTANCE.getBUILT_IN_PACKAGE_DOMAINS().get(callingPackage);
                    String accountName = target.getWebDomain();
                    String siteLabel;
                    // The label uses the web domain first, then the mapped issuer, then the last
                    // package segment. For example, "com.example.mail" gives "mail", and a package
                    // with no dot gives itself. If the segment is blank, as with a trailing dot,
                    // the full package name is used.
                    if (accountName == null) {
                        if (issuer == null) {
                            String packageName = target.getCallingPackage();
                            String packageSuffix = StringsKt.substringAfterLast(packageName, '.', packageName);
                            issuer = packageSuffix;
                            if (StringsKt.isBlank(packageSuffix)) {
                                issuer = target.getCallingPackage();
                            }
                        }

                        siteLabel = issuer;
                    } else {
                        siteLabel = accountName;
                    }

                    // The calling package is recorded as the source only for callers that are not
                    // trusted browsers.
                    String sourceLabel = !target.isTrustedBrowser() ? target.getCallingPackage() : null;
                    store.recordNativePasswordSaved(username, password, siteLabel, webUrl, sourceLabel);
                    // Listeners are notified only after the credential has been recorded.
                    PasskeyProviderBridge.Companion.notifyPendingEventsChanged();
                    String savedPackage = target.getCallingPackage();
                    String savedWebDomain = target.getWebDomain();
                    if (savedWebDomain == null) {
                        savedWebDomain = "-";
                    }

                    Log.i(TAG, "onSaveRequest queued pkg=" + savedPackage + " web=" + savedWebDomain);
                    callback.onSuccess();
                    return;
                }

                // A locked, encrypted vault cannot accept the save, so the request is acknowledged
                // without storing anything.
                callback.onSuccess();
                return;
            }

            callback.onSuccess();
            return;
        } catch (Throwable error) {
            Log.w(TAG, "onSaveRequest error: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            callback.onSuccess();
            return;
        }
    }
}
