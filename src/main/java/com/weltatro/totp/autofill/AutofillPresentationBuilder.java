/*
 * Builds the autofill response the system shows for one parsed form. buildFillResponse resolves
 * the form's node keys to AutofillIds, turns up to five matched credentials into datasets, then
 * appends one search-or-unlock dataset. Each dataset goes through buildAuthenticatedDataset, which
 * wraps an intent to AutofillAuthActivity in a PendingIntent and attaches a menu row and, on API
 * 30+, an inline chip. Inline specs from the request are handed out in order, one per dataset,
 * until the request's max suggestion count or the supported specs run out. putCommonExtras gives
 * every intent the same field ids and target details.
 */
package com.weltatro.totp.autofill;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.Presentations;
import android.service.autofill.SaveInfo;
import android.view.autofill.AutofillId;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.RemoteViews;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.UiVersions;
import androidx.autofill.inline.common.SlicedContent;
import androidx.autofill.inline.v1.InlineSuggestionUi;

import com.weltatro.totp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class AutofillPresentationBuilder {

    /**
     * Caps the credential datasets only; the search-or-unlock dataset is added on top, so one
     * response can carry up to six datasets.
     */
    private static final int MAX_SUGGESTIONS = 5;
    public static final AutofillPresentationBuilder INSTANCE = new AutofillPresentationBuilder();
    /**
     * Every PendingIntent draws a fresh request code from this shared counter. PendingIntent
     * matching ignores extras, so two same-action intents with one code would collide, and
     * FLAG_CANCEL_CURRENT would cancel the earlier dataset's intent.
     */
    private static final AtomicInteger requestCodeSeq = new AtomicInteger(20000);

    private AutofillPresentationBuilder() {}

    /**
     * Returns null when none of the username, password or OTP ids resolve, or when no dataset was
     * added; the system then shows nothing. A locked vault skips the credential loop, so only the
     * search-or-unlock dataset appears.
     */
    public final FillResponse buildFillResponse(
            Context context,
            FillRequest request,
            ParsedAutofillForm form,
            Map<String, AutofillId> nodeIdsByKey,
            AutofillTarget target,
            List<MatchedPasswordCredential> credentials,
            boolean vaultLocked,
            boolean vaultEncrypted
    ) {
        AutofillId usernameId = form.getUsernameNodeKey() != null
                ? nodeIdsByKey.get(form.getUsernameNodeKey())
                : null;
        AutofillId passwordId = form.getPasswordNodeKey() != null
                ? nodeIdsByKey.get(form.getPasswordNodeKey())
                : null;
        AutofillId otpIdCandidate = form.getOtpNodeKey() != null
                ? nodeIdsByKey.get(form.getOtpNodeKey())
                : null;

        // Only resolved ids remain. For example, a form with username and password but no OTP
        // field gives two ids, and every dataset is bound to exactly these.
        List<AutofillId> fieldIds = ArraysKt.filterNotNull(new AutofillId[]{usernameId, passwordId, otpIdCandidate});
        if (fieldIds.isEmpty()) {
            return null;
        }

        int androidVersion = Build.VERSION.SDK_INT;
        // Inline suggestions exist only from API 30. Below that there are no specs and a max count
        // of 0, so no dataset gets an inline presentation.
        InlineSuggestionsRequest inlineSuggestionRequest = androidVersion >= 30
                ? request.getInlineSuggestionsRequest()
                : null;
        List<InlinePresentationSpec> inlineSpecs = androidVersion >= 30
                ? extractInlineSpecs(inlineSuggestionRequest)
                : CollectionsKt.emptyList();
        int maxSuggestionCount = (androidVersion >= 30 && inlineSuggestionRequest != null)
                ? inlineSuggestionRequest.getMaxSuggestionCount()
                : 0;

        FillResponse.Builder responseBuilder = new FillResponse.Builder();
        int presentedCount = 0;
        int specIndex = 0;

        if (!vaultLocked) {
            // Keeps the first five matches in the order the caller passed them.
            for (MatchedPasswordCredential match : CollectionsKt.take(credentials, MAX_SUGGESTIONS)) {
                PasswordCredentialPayload credential = match.getCredential();
                String title = credential.getTitle();
                // The title falls back from the credential title to the username, then to the
                // fixed label, skipping each blank value.
                if (StringsKt.isBlank(title)) {
                    title = credential.getUsername();
                    if (StringsKt.isBlank(title)) {
                        title = "SleepyTea";
                    }
                }

                // For example, username "alice" with a TOTP secret gives "alice · 2FA · " followed
                // by the fixed label. With neither, only the label remains. The limit of -1 means
                // nothing is truncated.
                List<String> subtitleParts = CollectionsKt.createListBuilder();
                if (!StringsKt.isBlank(credential.getUsername())) {
                    subtitleParts.add(credential.getUsername());
                }
                if (!StringsKt.isBlank(credential.getTotpSecret())) {
                    subtitleParts.add("2FA");
                }
                subtitleParts.add("SleepyTea");

                String subtitle = CollectionsKt.joinToString(
                        CollectionsKt.build(subtitleParts),
                        " · ", "", "", -1, "...", null
                );

                // No secret goes into the dataset itself. The intent carries only the record id,
                // and the dataset's field values stay null until authentication.
                Intent fillIntent = new Intent(context, AutofillAuthActivity.class);
                fillIntent.setAction("com.weltatro.totp.AUTOFILL_FILL");
                fillIntent.putExtra("autofill_record_id", credential.getRecordId());
                // Collects every password field on the form, not just the primary one. Keys with
                // no resolved id are dropped.
                ArrayList<AutofillId> allPasswordIds = new ArrayList<>();
                for (String key : form.getAllPasswordNodeKeys()) {
                    AutofillId passwordFieldId = nodeIdsByKey.get(key);
                    if (passwordFieldId != null) {
                        allPasswordIds.add(passwordFieldId);
                    }
                }
                putCommonExtras(
                        fillIntent,
                        usernameId,
                        passwordId,
                        otpIdCandidate,
                        allPasswordIds,
                        target
                );

                InlinePresentationSpec inlineSpec = null;
                // Each spec is consumed by one dataset, and specIndex advances only when a spec is
                // taken. With a max count of 3 and five supported specs, the first three
                // credentials get inline chips and the rest are menu-only.
                if (specIndex < maxSuggestionCount && specIndex < inlineSpecs.size()) {
                    inlineSpec = inlineSpecs.get(specIndex);
                    ++specIndex;
                }

                Dataset dataset = buildAuthenticatedDataset(
                        context,
                        title,
                        subtitle,
                        fillIntent,
                        fieldIds,
                        inlineSpec
                );
                if (dataset != null) {
                    responseBuilder.addDataset(dataset);
                    ++presentedCount;
                }
            }
        }

        // The prompt asks to unlock only when the vault is both locked and encrypted. An unlocked
        // vault, or a locked but unencrypted one, gets the search prompt with the web domain as
        // subtitle.
        String title = !vaultLocked || !vaultEncrypted ? "在 SleepyTea 中搜索凭据..." : "解锁 SleepyTea 保险库";
        String subtitle = !vaultLocked || !vaultEncrypted ? target.getWebDomain() : "打开应用解锁后即可自动填充";
        // Null happens only in the search case with no web domain. The subtitle then falls back to
        // the calling package, and to a fixed label if that is blank.
        if (subtitle == null) {
            subtitle = target.getCallingPackage();
            if (StringsKt.isBlank(subtitle)) {
                subtitle = "SleepyTea TOTP";
            }
        }

        Intent intent = new Intent(context, AutofillAuthActivity.class);
        // Uses the same condition as the title, so the action always matches the text shown.
        intent.setAction(vaultLocked && vaultEncrypted
                ? "com.weltatro.totp.AUTOFILL_UNLOCK"
                : "com.weltatro.totp.AUTOFILL_SEARCH");
        ArrayList<AutofillId> allPasswordIds = new ArrayList<>();
        for (String key : form.getAllPasswordNodeKeys()) {
            AutofillId passwordFieldId = nodeIdsByKey.get(key);
            if (passwordFieldId != null) {
                allPasswordIds.add(passwordFieldId);
            }
        }
        putCommonExtras(
                intent,
                usernameId,
                passwordId,
                otpIdCandidate,
                allPasswordIds,
                target
        );

        InlinePresentationSpec searchSpec = null;
        // specIndex is not advanced here because this is the last dataset to take a spec.
        if (specIndex < maxSuggestionCount && specIndex < inlineSpecs.size()) {
            searchSpec = inlineSpecs.get(specIndex);
        }

        Dataset fallbackDataset = buildAuthenticatedDataset(
                context,
                title,
                subtitle,
                intent,
                fieldIds,
                searchSpec
        );
        if (fallbackDataset != null) {
            responseBuilder.addDataset(fallbackDataset);
            ++presentedCount;
        }

        // Zero happens only if buildAuthenticatedDataset returned null for every dataset.
        if (presentedCount == 0) {
            return null;
        } else {
            if (!vaultLocked) {
                // Saving is offered only when the vault is unlocked, a primary password field was
                // found and the form asks for it.
                if (passwordId != null && form.getShouldOfferSave()) {
                    // Password save type, plus username when a username field was found
                    int saveType = usernameId != null
                            ? SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD
                            : SaveInfo.SAVE_DATA_TYPE_PASSWORD;
                    // The required ids are only the resolved username and password ids, so a
                    // password-only form gives a one-element array.
                    AutofillId[] requiredIds = ArraysKt.filterNotNull(new AutofillId[]{usernameId, passwordId})
                            .toArray(new AutofillId[0]);
                    SaveInfo.Builder saveBuilder = new SaveInfo.Builder(saveType, requiredIds);
                    if (Build.VERSION.SDK_INT >= 29) {
                        // Trigger the save prompt once all tracked views are gone
                        saveBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);
                    }
                    responseBuilder.setSaveInfo(saveBuilder.build());
                }
            }
            return responseBuilder.build();
        }
    }

    /**
     * Every dataset is authenticated: each field gets a null value and an authentication
     * IntentSender, so picking the dataset launches the activity rather than filling directly. API
     * 33+ uses Presentations; older versions pass the RemoteViews straight to the builder.
     */
    private final Dataset buildAuthenticatedDataset(
            Context context,
            String title,
            String subtitle,
            Intent intent,
            List<AutofillId> fieldIds,
            InlinePresentationSpec inlineSpec
    ) {
        // FLAG_IMMUTABLE keeps the system from altering the intent's extras. The unique request
        // code lets FLAG_CANCEL_CURRENT replace only this dataset's own earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCodeSeq.incrementAndGet(),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
        // This is the menu row used in the dropdown presentation.
        RemoteViews header = new RemoteViews(context.getPackageName(), R.layout.autofill_item);
        header.setTextViewText(R.id.autofill_title, title);
        header.setTextViewText(R.id.autofill_subtitle, subtitle);

        InlinePresentation inlinePresentation = null;
        if (Build.VERSION.SDK_INT >= 30 && inlineSpec != null) {
            inlinePresentation = buildInlinePresentation(context, title, subtitle, inlineSpec, pendingIntent);
        }

        Dataset.Builder datasetBuilder;
        if (Build.VERSION.SDK_INT >= 33) {
            Presentations.Builder presentationsBuilder = new Presentations.Builder()
                    .setMenuPresentation(header);
            if (inlinePresentation != null) {
                presentationsBuilder.setInlinePresentation(inlinePresentation);
            }
            Presentations presentations = presentationsBuilder.build();
            datasetBuilder = new Dataset.Builder(presentations);
        } else {
            datasetBuilder = new Dataset.Builder(header);
            if (Build.VERSION.SDK_INT >= 30 && inlinePresentation != null) {
                datasetBuilder.setInlinePresentation(inlinePresentation);
            }
        }

        // A null value still ties the dataset to this field, so it is offered there while the real
        // value arrives after authentication.
        for (AutofillId id : fieldIds) {
            datasetBuilder.setValue(id, null);
        }
        datasetBuilder.setAuthentication(pendingIntent.getIntentSender());
        return datasetBuilder.build();
    }

    /**
     * Builds a v1 inline suggestion slice. Any throwable, such as a style the library rejects,
     * yields null, and the dataset falls back to menu-only.
     */
    private final InlinePresentation buildInlinePresentation(
            Context context,
            String title,
            String subtitle,
            InlinePresentationSpec inlineSpec,
            PendingIntent pendingIntent
    ) {
        InlinePresentation presentation;
        try {
            Icon icon = Icon.createWithResource(context, R.mipmap.ic_launcher);
            SlicedContent slicedContent = InlineSuggestionUi.newContentBuilder(pendingIntent)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setStartIcon(icon)
                    .build();
            // false means the chip is not pinned.
            presentation = new InlinePresentation(slicedContent.getSlice(), inlineSpec, false);
        } catch (Throwable e) {
            presentation = null;
        }

        return presentation;
    }

    /**
     * A null request gives an empty list, which disables inline chips for every dataset.
     */
    private final List<InlinePresentationSpec> extractInlineSpecs(InlineSuggestionsRequest inlineRequest) {
        if (inlineRequest == null) {
            return CollectionsKt.emptyList();
        } else {
            List<InlinePresentationSpec> supportedSpecs = new ArrayList<>();

            // Keep only specs whose style supports the v1 inline suggestion UI
            for (InlinePresentationSpec spec : inlineRequest.getInlinePresentationSpecs()) {
                Bundle style = spec.getStyle();
                if (UiVersions.getVersions(style).contains("androidx.autofill.inline.ui.version:v1")) {
                    supportedSpecs.add(spec);
                }
            }

            return supportedSpecs;
        }
    }

    /**
     * The ids are added only when resolved, so a missing extra means no such field. The calling
     * package and trusted-browser flag are always set, and the web domain only when present. The
     * list is copied into a new ArrayList before it is attached.
     */
    private final void putCommonExtras(
            Intent intent,
            AutofillId usernameId,
            AutofillId passwordId,
            AutofillId otpId,
            List<AutofillId> allPasswordIds,
            AutofillTarget target
    ) {
        if (usernameId != null) {
            intent.putExtra("autofill_username_id", usernameId);
        }

        if (passwordId != null) {
            intent.putExtra("autofill_password_id", passwordId);
        }

        if (otpId != null) {
            intent.putExtra("autofill_otp_id", otpId);
        }

        if (!allPasswordIds.isEmpty()) {
            intent.putParcelableArrayListExtra("autofill_all_password_ids",
                    new ArrayList<>(allPasswordIds));
        }

        intent.putExtra("autofill_calling_package", target.getCallingPackage());
        intent.putExtra("autofill_is_trusted_browser", target.isTrustedBrowser());
        String webDomain = target.getWebDomain();
        if (webDomain != null) {
            intent.putExtra("autofill_web_domain", webDomain);
        }
    }
}
