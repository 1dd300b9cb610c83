/*
 * Runs the autofill service and its auth activity under Robolectric. Each test writes a vault
 * snapshot into PasskeyVaultStore and sends LcAutofillService fill or save requests built with
 * Forms. It then starts AutofillAuthActivity with the intents carried by the returned datasets.
 * setUp installs the test keystore and enrolls user verification before any vault is written.
 * Activity tests call Dart.verifyUser or Dart.idle before reading a result, so the verification
 * step and any queued work have finished. Pending events queued by saving or by binding an app are
 * read back from the store.
 */
package com.weltatro.totp.autofill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.CheckBox;

import com.weltatro.totp.Dart;
import com.weltatro.totp.passkey.LcAutofillService;
import com.weltatro.totp.passkey.PasskeyVaultStore;
import com.weltatro.totp.passkey.PendingPasskeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
    /**
     * A base32 secret shared with the rules test, so the expected code can be computed with the
     * same generator.
     */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private Application app;
    private PasskeyVaultStore store;

    @Before
    public void setUp() {
        Dart.installKeyStore();
        app = RuntimeEnvironment.getApplication();
        store = new PasskeyVaultStore(app);
        Dart.enrollUserVerification();
    }

    /**
     * Writes no passkeys, the given passwords and the locked flag, with the other flags and the
     * string fixed as shown. Tests call it again to switch the vault between locked and unlocked.
     */
    private void vault(boolean locked, PasswordCredentialPayload... passwords) {
        store.writeSyncedSnapshot(Collections.emptyList(), List.of(passwords), true, false, true, locked, true, "");
    }

    /**
     * The password is "pw-" plus the id, so a filled value shows which record was used; record 5
     * fills "pw-5".
     */
    private static PasswordCredentialPayload login(long id, String title, String username, String url, String pkg, String totp) {
        return new PasswordCredentialPayload(id, title, username, "pw-" + id, url == null ? List.of() : List.of(url),
                pkg == null ? List.of() : List.of(pkg), "", totp, 6, 30, "SHA1", false);
    }

    /**
     * Builds a new service for each call and catches its response through a binder callback; a
     * failure callback throws and fails the test. The response is read right after onFillRequest
     * returns, so only a callback made during that call is seen, and null means none came.
     */
    private FillResponse fill(AssistStructure... structures) {
        AtomicReference<FillResponse> out = new AtomicReference<>();
        IFillCallback binder = new IFillCallback.Stub() {
            public void onCancellable(ICancellationSignal signal) {
            }

            public void onSuccess(FillResponse response) {
                out.set(response);
            }

            public void onFailure(int requestId, CharSequence message) {
                throw new AssertionError(message);
            }
        };
        // Request id 1, with the contexts in the order the structures are given.
        FillRequest request = new FillRequest(1, Forms.contexts(structures), new ArrayList<>(), new Bundle(), 0, null, null);
        Robolectric.buildService(LcAutofillService.class).create().get()
                .onFillRequest(request, new CancellationSignal(), new FillCallback(binder, 1));
        return out.get();
    }

    private void save(AssistStructure structure) {
        // A successful save is ignored here, and the tests check its effect on the store's pending
        // events.
        ISaveCallback binder = new ISaveCallback.Stub() {
            public void onSuccess(android.content.IntentSender sender) {
            }

            public void onFailure(CharSequence message) {
                throw new AssertionError(message);
            }
        };
        SaveCallback callback = ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, binder));
        Robolectric.buildService(LcAutofillService.class).create().get()
                .onSaveRequest(new SaveRequest(Forms.contexts(structure), new Bundle(), new ArrayList<>()), callback);
    }

    /**
     * Under Robolectric the authentication IntentSender is a RoboIntentSender. Its PendingIntent
     * keeps the Intent the service built, with the action and extras the auth activity will get.
     */
    private static Intent authIntent(Dataset dataset) {
        return shadowOf(((RoboIntentSender) dataset.getAuthentication()).getPendingIntent()).getSavedIntent();
    }

    /**
     * Checks RESULT_OK first, so a canceled activity fails here, then reads the Dataset returned
     * under EXTRA_AUTHENTICATION_RESULT.
     */
    private static Dataset filled(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class);
    }

    /**
     * Field ids and values are parallel lists, so the id's index selects its value. It returns
     * null when the dataset does not cover that field.
     */
    private static String valueOf(Dataset dataset, AutofillId id) {
        int index = dataset.getFieldIds().indexOf(id);
        return index < 0 ? null : dataset.getFieldValues().get(index).getTextValue().toString();
    }

    @Test
    public void theDatasetRowInflatesWithItsTwoTexts() {
        android.view.View row = android.view.LayoutInflater.from(app).inflate(com.weltatro.totp.R.layout.autofill_item, null);
        assertTrue(row.findViewById(com.weltatro.totp.R.id.autofill_title) instanceof android.widget.TextView);
        assertTrue(row.findViewById(com.weltatro.totp.R.id.autofill_subtitle) instanceof android.widget.TextView);
    }

    @Test
    public void anAppLoginGetsAuthenticatedDatasetsSearchAndSaveInfo() {
        // Record 1 matches the app by package and has a TOTP secret, while record 2 is for another
        // site without one.
        vault(false, login(1, "Shop", "alice", null, "com.example.shop", SECRET), login(2, "Other", "bob", "https://other.org", null, ""));
        AssistStructure.ViewNode user = Forms.node("login_email", 0, null, "username");
        AssistStructure.ViewNode password = Forms.node("pwd", Forms.PASSWORD, null);
        AssistStructure.ViewNode otp = Forms.node("totp_code", Forms.NUMBER, null);
        FillResponse response = fill(Forms.structure("com.example.shop", Forms.root(null, user, password, otp)));

        List<Dataset> datasets = response.getDatasets();
        // The asserts show one dataset for the matched record and one that opens the search. Both
        // cover the username, password and OTP fields, and both need authentication before any
        // value is given.
        assertEquals(2, datasets.size());
        for (Dataset dataset : datasets) {
            assertNotNull(dataset.getAuthentication());
            assertEquals(List.of(user.getAutofillId(), password.getAutofillId(), otp.getAutofillId()), dataset.getFieldIds());
        }
        Intent fillIntent = authIntent(datasets.get(0));
        assertEquals(AutofillAuthActivity.ACTION_FILL_CREDENTIAL, fillIntent.getAction());
        assertEquals(1L, fillIntent.getLongExtra(AutofillAuthActivity.EXTRA_RECORD_ID, -1));
        assertEquals(AutofillAuthActivity.ACTION_SEARCH_CREDENTIALS, authIntent(datasets.get(1)).getAction());
        // 9 is SAVE_DATA_TYPE_PASSWORD (1) | SAVE_DATA_TYPE_USERNAME (8).
        assertEquals(9, response.getSaveInfo().getType());
    }

    @Test
    public void aBrowserPageMatchesByDomainAndALockedVaultOffersUnlock() {
        vault(false, login(3, "Example", "carol", "https://example.com/login", null, ""));
        // In a browser the fields are HTML inputs with no id entry, so only their type and name
        // attributes classify them.
        AssistStructure structure = Forms.structure("com.android.chrome",
                Forms.root("example.com", Forms.input("email", "email", null), Forms.input("password", "pass", null)));
        List<Dataset> datasets = fill(structure).getDatasets();
        assertEquals(2, datasets.size());
        Intent fillIntent = authIntent(datasets.get(0));
        assertEquals(3L, fillIntent.getLongExtra(AutofillAuthActivity.EXTRA_RECORD_ID, -1));
        // The page's domain and the trusted-browser flag travel to the auth activity as extras.
        assertEquals("example.com", fillIntent.getStringExtra(AutofillAuthActivity.EXTRA_WEB_DOMAIN));
        assertTrue(fillIntent.getBooleanExtra(AutofillAuthActivity.EXTRA_IS_TRUSTED_BROWSER, false));

        // A two-step sign-in: the username page, then the password page now on screen.
        AssistStructure usernamePage = Forms.structure("com.android.chrome", Forms.root("example.com", Forms.input("email", "email", "carol")));
        AssistStructure.ViewNode currentPassword = Forms.input("password", "pass", null);
        AssistStructure passwordPage = Forms.structure("com.android.chrome", Forms.root("example.com", currentPassword));
        // Two contexts, oldest first. Datasets cover only the password field of the newest screen,
        // not the earlier username field.
        List<Dataset> current = fill(usernamePage, passwordPage).getDatasets();
        assertEquals(2, current.size());
        for (Dataset dataset : current) {
            assertEquals(List.of(currentPassword.getAutofillId()), dataset.getFieldIds());
        }

        // A locked, empty vault gives a single unlock dataset and no save offer.
        vault(true);
        FillResponse locked = fill(structure);
        assertEquals(1, locked.getDatasets().size());
        assertEquals(AutofillAuthActivity.ACTION_UNLOCK_VAULT, authIntent(locked.getDatasets().get(0)).getAction());
        assertNull(locked.getSaveInfo());
    }

    @Test
    public void aWebOriginOutsideTheFieldsStillNamesThePage() {
        // The web domain sits on a sibling node with no fields, not on the fields' parent. Parsing
        // still names the page by it, and the scheme is https because Forms.root sets it for any
        // domain.
        AssistStructure structure = Forms.structure("com.android.chrome", Forms.root(null, Forms.root("accounts.example.com"),
                Forms.input("email", "email", null), Forms.input("password", "pass", null)));
        ParsedAutofillForm form = AutofillStructureParser.INSTANCE.parseStructure(structure).getFirst();
        assertEquals("accounts.example.com", form.getWebDomain());
        assertEquals("https", form.getWebScheme());
    }

    /**
     * The scheme is overwritten after root(), because root sets https whenever a domain is given
     * and null when none is.
     */
    private static AssistStructure submitted(String pkg, String domain, String scheme, String username, String password) {
        AssistStructure.ViewNode root = Forms.root(domain, Forms.node("user", 0, username, "username"), Forms.node("pass", Forms.PASSWORD, password));
        ReflectionHelpers.setField(root, "mWebScheme", scheme);
        return Forms.structure(pkg, root);
    }

    @Test
    public void aSubmittedNewLoginIsQueuedButHttpAndStrongDuplicatesAreNot() {
        vault(false, login(4, "Shop", "alice", null, "com.example.shop", ""));
        // Same package, username and password as record 4, so nothing is queued.
        save(submitted("com.example.shop", null, null, "alice", "pw-4"));
        // A login submitted over plain http is not queued either.
        save(submitted("com.android.chrome", "insecure.example.net", "http", "dave", "pw-http"));
        assertTrue(store.readSnapshot().getPendingEvents().isEmpty());

        // The username is trimmed, and the title comes from the last segment of the package name.
        save(submitted("com.example.shop", null, null, " erin ", "new-pass"));
        List<PendingPasskeyEvent> events = store.readSnapshot().getPendingEvents();
        assertEquals(1, events.size());
        assertEquals("password_saved", events.get(0).getType());
        assertEquals("erin", events.get(0).getUsername());
        assertEquals("new-pass", events.get(0).getPassword());
        assertEquals("com.example.shop", events.get(0).getAndroidPackage());
        assertEquals("shop", events.get(0).getTitle());
    }

    /**
     * setup() runs the activity through create, start and resume, so any prompt or dialog exists
     * when this returns.
     */
    private Activity auth(String action, Intent extras) {
        Intent intent = new Intent(app, AutofillAuthActivity.class).setAction(action).putExtras(extras);
        return Robolectric.buildActivity(AutofillAuthActivity.class, intent).setup().get();
    }

    @Test
    public void fillGivesUsernamePasswordAndTheCurrentTotpCode() {
        vault(false, login(5, "Shop", "alice", null, "com.example.shop", SECRET));
        AutofillId user = Forms.id();
        AutofillId password = Forms.id();
        AutofillId otp = Forms.id();
        Intent extras = new Intent().putExtra(AutofillAuthActivity.EXTRA_RECORD_ID, 5L)
                .putExtra(AutofillAuthActivity.EXTRA_USERNAME_ID, user)
                .putExtra(AutofillAuthActivity.EXTRA_PASSWORD_ID, password)
                .putExtra(AutofillAuthActivity.EXTRA_OTP_ID, otp);
        Activity activity = auth(AutofillAuthActivity.ACTION_FILL_CREDENTIAL, extras);
        // The result is only set after verifyUser finishes the pending verification.
        Dart.verifyUser();
        Dataset dataset = filled(activity);
        assertEquals("alice", valueOf(dataset, user));
        assertEquals("pw-5", valueOf(dataset, password));
        // The expected code is computed with the same generator and secret at the current time.
        assertEquals(AndroidTotpGenerator.INSTANCE.generate(SECRET, "SHA1", 6, 30, System.currentTimeMillis()), valueOf(dataset, otp));

        // Without a biometric or screen lock the owner cannot be verified, so nothing is filled.
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // With no biometric and no authenticator type, the activity cancels and finishes after
        // Dart.idle.
        biometrics.setCanAuthenticate(false);
        biometrics.setAuthenticatorType(0);
        Activity unverified = auth(AutofillAuthActivity.ACTION_FILL_CREDENTIAL, extras);
        Dart.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unverified).getResultCode());
        assertTrue(unverified.isFinishing());
    }

    @Test
    public void searchShowsThePickerAndAPickFillsAndBindsTheApp() {
        // Record 6 is a web login, and record 7 matches the calling package.
        vault(false, login(6, "Bank", "frank", "https://bank.example", null, ""), login(7, "Shop", "gina", null, "com.example.shop", ""));
        AutofillId password = Forms.id();
        Intent extras = new Intent().putExtra(AutofillAuthActivity.EXTRA_PASSWORD_ID, password)
                .putExtra(AutofillAuthActivity.EXTRA_CALLING_PACKAGE, "com.example.shop");
        Activity activity = auth(AutofillAuthActivity.ACTION_SEARCH_CREDENTIALS, extras);
        Dart.verifyUser();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("com.example.shop", shadowOf(picker).getTitle().toString());
        // The first item is the package match, starred and shown as title and username.
        assertEquals("★ Shop · gina", shadowOf(picker).getItems()[0].toString());
        ((CheckBox) shadowOf(picker).getView()).setChecked(true);
        shadowOf(picker).clickOnItem(1);
        Dart.idle();
        assertEquals("pw-6", valueOf(filled(activity), password));
        PendingPasskeyEvent binding = store.readSnapshot().getPendingEvents().get(0);
        assertEquals("app_binding_added", binding.getType());
        assertEquals(Long.valueOf(6), binding.getRecordId());
        assertEquals("com.example.shop", binding.getAndroidPackage());
    }

    @Test
    public void unlockAndALockedVaultShowTheUnlockDialog() {
        vault(true);
        // A fill request against a locked vault shows the dialog whose title is checked below. Its
        // negative button cancels the activity and finishes it.
        Activity activity = auth(AutofillAuthActivity.ACTION_FILL_CREDENTIAL, new Intent().putExtra(AutofillAuthActivity.EXTRA_RECORD_ID, 1L));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("保险库已锁定", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Dart.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        vault(false);
        // The unlock action shows a fresh dialog even though the vault is now unlocked.
        auth(AutofillAuthActivity.ACTION_UNLOCK_VAULT, new Intent());
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(ShadowAlertDialog.getLatestDialog() == dialog);
    }
}
