/*
 * Drives the credential provider end to end under Robolectric, playing the system's part. Each
 * flow sends begin-create or begin-get requests to a fresh LcCredentialProviderService and takes
 * the PendingIntent from the offered entry. It then attaches the framework request the system
 * would add and launches PasskeyProviderActivity with it. Results and errors are read back from
 * the activity's result intent, and stored effects from PasskeyVaultStore. Each test first writes
 * a vault snapshot whose authenticated, offline and locked flags pick the path under test, and
 * calls Dart.verifyUser() before reading results that follow a verification step.
 */
package com.weltatro.totp.passkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.service.credentials.CredentialProviderService;

import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.provider.BeginCreateCredentialRequest;
import androidx.credentials.provider.BeginCreateCredentialResponse;
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest;
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialResponse;
import androidx.credentials.provider.BeginGetPasswordOption;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CallingAppInfo;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.CredentialEntry;
import androidx.credentials.provider.PasswordCredentialEntry;
import androidx.credentials.provider.ProviderClearCredentialStateRequest;
import androidx.credentials.provider.PublicKeyCredentialEntry;

import com.weltatro.totp.Dart;
import com.weltatro.totp.MainActivity;
import com.weltatro.totp.autofill.AndroidTotpGenerator;
import com.weltatro.totp.autofill.PasswordCredentialPayload;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerTest {
    /**
     * Caller package used for requests that carry a web origin, always paired with ORIGIN.
     */
    private static final String BROWSER = "com.android.chrome";
    /**
     * Web origin of browser callers; its host is a subdomain of the example.com RP id the tests
     * request, which is why those requests pass the RP-ID check.
     */
    private static final String ORIGIN = "https://login.example.com";
    /**
     * Package of the app caller; it is also in shopLogin()'s package list, so password requests
     * from it find that login.
     */
    private static final String SHOP = "com.example.shop";

    private Application app;
    /**
     * Built over the same application the service and activity run in, so the tests read back here
     * what the provider stored and the provider sees what vault() writes.
     */
    private PasskeyVaultStore store;

    /**
     * Runs before each test in this order: Dart.installKeyStore(), then a new PasskeyVaultStore
     * over the Robolectric application, then Dart.enrollUserVerification().
     */
    @Before
    public void setUp() {
        Dart.installKeyStore();
        app = RuntimeEnvironment.getApplication();
        store = new PasskeyVaultStore(app);
        Dart.enrollUserVerification();
    }

    /**
     * Builds a SigningInfo whose shadow reports one signature made from the given bytes, or none
     * when null is passed; the empty case models an unsigned caller, which OriginResolver cannot
     * name. It is package-visible so PasskeyChannelTest reuses it.
     */
    static SigningInfo signedBy(byte[] certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(certificate == null ? new Signature[0] : new Signature[]{new Signature(certificate)});
        return info;
    }

    /**
     * One fixed signature given to every caller that should count as signed; only its stability
     * matters, since the SHA-256 of these bytes is what names an app caller.
     */
    private static final SigningInfo APP_SIGNATURE = signedBy(new byte[]{0x30, 0x01, 0x02, 0x03});

    /**
     * Replaces the stored snapshot with no passkeys and the given logins. Only the authenticated,
     * offline and locked flags vary; the other arguments stay fixed. Tests call it again mid-test
     * to switch state.
     */
    private void vault(boolean authenticated, boolean offline, boolean locked, List<PasswordCredentialPayload> passwords) {
        store.writeSyncedSnapshot(Collections.emptyList(), passwords, authenticated, offline, false, locked, true, "");
    }

    /**
     * A synced login with record id 7, linked to a website and to the SHOP package, carrying a
     * TOTP secret with 6 digits, a 30-second period and SHA1. The fill test regenerates the code
     * from these same values, and the locked test asks for record_id 7.
     */
    private static PasswordCredentialPayload shopLogin() {
        return new PasswordCredentialPayload(7L, "Shop", "alice", "s3cret!", List.of("https://shop.example.com"), List.of(SHOP),
                "", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 6, 30, "SHA1", false);
    }

    // --- the system's side: begin requests to the service, then the chosen entry's activity ---

    private LcCredentialProviderService service() {
        // A new service per call, created through Robolectric so onCreate runs; nothing carries
        // over between requests except what the store holds.
        return Robolectric.buildService(LcCredentialProviderService.class).create().get();
    }

    /**
     * Captures the response in an AtomicReference and returns it right after the call, so it only
     * sees a result the service delivers on the calling thread; otherwise it returns null. Any
     * error callback is rethrown as an AssertionError so the test fails at once.
     */
    private BeginCreateCredentialResponse beginCreate(BeginCreateCredentialRequest request) {
        AtomicReference<BeginCreateCredentialResponse> out = new AtomicReference<>();
        service().onBeginCreateCredentialRequest(request, new CancellationSignal(), new OutcomeReceiver<>() {
            public void onResult(BeginCreateCredentialResponse result) {
                out.set(result);
            }

            public void onError(androidx.credentials.exceptions.CreateCredentialException error) {
                throw new AssertionError(error);
            }
        });
        return out.get();
    }

    /**
     * Same capture pattern as beginCreate, with the options and the caller wrapped into one
     * BeginGetCredentialRequest.
     */
    private BeginGetCredentialResponse beginGet(CallingAppInfo caller, BeginGetCredentialOption... options) {
        AtomicReference<BeginGetCredentialResponse> out = new AtomicReference<>();
        service().onBeginGetCredentialRequest(new BeginGetCredentialRequest(Arrays.asList(options), caller), new CancellationSignal(),
                new OutcomeReceiver<>() {
                    public void onResult(BeginGetCredentialResponse result) {
                        out.set(result);
                    }

                    public void onError(androidx.credentials.exceptions.GetCredentialException error) {
                        throw new AssertionError(error);
                    }
                });
        return out.get();
    }

    /**
     * Builds WebAuthn creation options with a fixed challenge and user id and the given RP id. The
     * extra text is pasted before the closing brace, so it must be empty or begin with a comma
     * followed by a further member.
     */
    private static String passkeyRequest(String rpId, String extra) {
        return "{\"challenge\":\"Y2hhbGxlbmdl\",\"rp\":{\"id\":\"" + rpId + "\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"dXNlci0x\",\"name\":\"alice@example.com\",\"displayName\":\"Alice\"}" + extra + "}";
    }

    /**
     * Plays the system's step after an entry is picked. The androidx request's type and data, plus
     * a framework CallingAppInfo built from the given package, signing and origin, go into the
     * intent as EXTRA_CREATE_CREDENTIAL_REQUEST. The activity is launched with setup() so it is
     * created, started and resumed before the test goes on.
     */
    private Activity create(Intent entryIntent, CreateCredentialRequest request, String callerPackage, SigningInfo signing, String origin) {
        entryIntent.putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, new android.service.credentials.CreateCredentialRequest(
                new android.service.credentials.CallingAppInfo(callerPackage, signing, origin), request.getType(), request.getCredentialData()));
        return Robolectric.buildActivity(PasskeyProviderActivity.class, entryIntent).setup().get();
    }

    /**
     * Get counterpart of create: the androidx option is rebuilt as a framework CredentialOption
     * from its type, request data and candidate query data, and the caller is always signed with
     * APP_SIGNATURE.
     */
    private Activity get(Intent entryIntent, CredentialOption option, String callerPackage, String origin) {
        android.credentials.CredentialOption frameworkOption = new android.credentials.CredentialOption.Builder(
                option.getType(), option.getRequestData(), option.getCandidateQueryData()).build();
        entryIntent.putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, new android.service.credentials.GetCredentialRequest(
                new android.service.credentials.CallingAppInfo(callerPackage, APP_SIGNATURE, origin), List.of(frameworkOption)));
        return Robolectric.buildActivity(PasskeyProviderActivity.class, entryIntent).setup().get();
    }

    /**
     * An intent addressed straight to PasskeyProviderActivity, for tests that skip the begin phase
     * and open a flow by its action alone.
     */
    private Intent entryIntent(String action) {
        return new Intent(app, PasskeyProviderActivity.class).setAction(action);
    }

    /**
     * Reads the bundle of the CreateCredentialResponse the activity put in its result intent; if
     * the activity ended with an error instead, the extra is absent and getData throws a
     * NullPointerException.
     */
    private static android.os.Bundle createdData(Activity activity) {
        android.credentials.CreateCredentialResponse response = shadowOf(activity).getResultIntent().getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse.class);
        return response.getData();
    }

    /**
     * Same for a get: the bundle of the returned credential, which holds the authentication JSON
     * or the id and password keys.
     */
    private static android.os.Bundle gotData(Activity activity) {
        android.credentials.GetCredentialResponse response = shadowOf(activity).getResultIntent().getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse.class);
        return response.getCredential().getData();
    }

    /**
     * Checks that the activity has finished, then joins the exception's type and message with a
     * space so tests can search for a phrase of the message.
     */
    private static String createError(Activity activity) {
        assertTrue(activity.isFinishing());
        android.credentials.CreateCredentialException error = shadowOf(activity).getResultIntent().getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, android.credentials.CreateCredentialException.class);
        return error.getType() + " " + error.getMessage();
    }

    /**
     * Get counterpart of createError, reading EXTRA_GET_CREDENTIAL_EXCEPTION.
     */
    private static String getError(Activity activity) {
        assertTrue(activity.isFinishing());
        android.credentials.GetCredentialException error = shadowOf(activity).getResultIntent().getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, android.credentials.GetCredentialException.class);
        return error.getType() + " " + error.getMessage();
    }

    /**
     * Uses the provider's own decoder, which also accepts padded standard-alphabet input and
     * surrounding spaces.
     */
    private static byte[] b64(String value) {
        return PasskeyCrypto.INSTANCE.base64UrlDecode(value);
    }

    @Test
    public void beginCreateOffersOneEntryWithTheVaultState() {
        vault(true, false, false, List.of(shopLogin()));
        CallingAppInfo caller = new CallingAppInfo(BROWSER, APP_SIGNATURE, ORIGIN);
        CreateEntry passkeyEntry = beginCreate(new BeginCreatePublicKeyCredentialRequest(passkeyRequest("example.com", ""), caller, new android.os.Bundle())).getCreateEntries().get(0);
        assertEquals("Maplebrook Vault", passkeyEntry.getAccountName().toString());
        assertEquals("端到端加密同步通行密钥", passkeyEntry.getDescription().toString());
        assertEquals(PasskeyProviderActivity.ACTION_CREATE_PASSKEY, shadowOf(passkeyEntry.getPendingIntent()).getSavedIntent().getAction());

        vault(false, false, true, List.of());
        List<CreateEntry> entries = beginCreate(new BeginCreatePasswordCredentialRequest(caller, new android.os.Bundle())).getCreateEntries();
        assertEquals(1, entries.size());
        assertEquals("保险库已锁定，点击解锁并保存密码", entries.get(0).getDescription().toString());
    }

    @Test
    public void aPasskeyIsCreatedStoredAndThenSignsInWithAVerifiableAssertion() throws Exception {
        vault(true, false, false, List.of());
        CallingAppInfo caller = new CallingAppInfo(BROWSER, APP_SIGNATURE, ORIGIN);
        // RS256 (-257) is listed before ES256 (-7), yet creation succeeds, so ES256 is chosen
        // wherever it appears; the rsaOnly case in the next test fails without it.
        String requestJson = passkeyRequest("example.com", ",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-257},{\"type\":\"public-key\",\"alg\":-7}]");
        CreateEntry entry = beginCreate(new BeginCreatePublicKeyCredentialRequest(requestJson, caller, new android.os.Bundle())).getCreateEntries().get(0);
        // The intent comes from the entry's own PendingIntent, so the action set at begin-create
        // is the one that runs here.
        Activity creator = create(shadowOf(entry.getPendingIntent()).getSavedIntent(), new CreatePublicKeyCredentialRequest(requestJson), BROWSER, APP_SIGNATURE, ORIGIN);
        Dart.verifyUser();

        JSONObject registration = new JSONObject(createdData(creator).getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
        String credentialId = registration.getString("id");
        JSONObject response = registration.getJSONObject("response");
        // authenticatorData follows the WebAuthn layout: a 32-byte SHA-256 of the RP id, one flags
        // byte, a 4-byte sign count, a 16-byte AAGUID, a 2-byte credential id length, the id, then
        // the COSE key.
        ByteBuffer authData = ByteBuffer.wrap(b64(response.getString("authenticatorData")));
        byte[] rpIdHash = new byte[32];
        authData.get(rpIdHash);
        assertArrayEquals(PasskeyCrypto.INSTANCE.sha256("example.com".getBytes()), rpIdHash);
        // 0x5d = 0x40 + 0x10 + 0x08 + 0x04 + 0x01: attested credential data, backup state, backup
        // eligible, user verified and user present.
        assertEquals(0x5d, authData.get() & 0xff);
        // Skips the sign count (4 bytes) and the AAGUID (16); getShort then reads the id length
        // big-endian, ByteBuffer's default order.
        authData.position(authData.position() + 4 + 16);
        byte[] rawId = new byte[authData.getShort()];
        authData.get(rawId);
        assertArrayEquals(b64(credentialId), rawId);
        byte[] coseKey = new byte[authData.remaining()];
        authData.get(coseKey);
        ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b64(response.getString("publicKey"))));
        // In a canonical EC2 key the bytes run a5 01 02 03 26 20 01 21 58 20, so x starts at byte
        // 10 and spans 32 bytes up to 42. Read as an unsigned BigInteger, it must equal the X of
        // the SPKI key in response.publicKey.
        byte[] x = Arrays.copyOfRange(coseKey, 10, 42);
        assertEquals(0xa5, coseKey[0] & 0xff);
        assertEquals(new java.math.BigInteger(1, x), publicKey.getW().getAffineX());
        // Creation writes the passkey into the store and queues a created event for the app.
        PasskeyVaultSnapshot afterCreate = store.readSnapshot();
        assertEquals(credentialId, afterCreate.getPasskeys().get(0).getCredentialId());
        assertEquals("created", afterCreate.getPendingEvents().get(0).getType());

        // Sign in: begin-get lists the passkey for the site; its entry starts the assertion.
        String getJson = "{\"challenge\":\"c2lnbi1pbg\",\"rpId\":\"example.com\"}";
        // begin-get matches the rpId in the request JSON against the stored passkey; the option id
        // "pk" is arbitrary.
        BeginGetCredentialResponse offered = beginGet(caller, new BeginGetPublicKeyCredentialOption(new android.os.Bundle(), "pk", getJson));
        PublicKeyCredentialEntry passkey = (PublicKeyCredentialEntry) offered.getCredentialEntries().get(0);
        assertEquals("alice@example.com", passkey.getUsername().toString());
        Activity signer = get(shadowOf(passkey.getPendingIntent()).getSavedIntent(), new GetPublicKeyCredentialOption(getJson), BROWSER, ORIGIN);
        Dart.verifyUser();
        JSONObject assertion = new JSONObject(gotData(signer).getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"));
        JSONObject signed = assertion.getJSONObject("response");
        byte[] clientData = b64(signed.getString("clientDataJSON"));
        assertEquals("webauthn.get", new JSONObject(new String(clientData)).getString("type"));
        // Verified as WebAuthn defines it: an ECDSA P-256 signature with SHA-256 over
        // authenticatorData followed by the SHA-256 of clientDataJSON, checked with the key
        // returned at registration.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(b64(signed.getString("authenticatorData")));
        verifier.update(PasskeyCrypto.INSTANCE.sha256(clientData));
        assertTrue(verifier.verify(b64(signed.getString("signature"))));
        // A sign-in appends a used event at the end of the queue and stamps lastUsedAt on the
        // passkey.
        List<PendingPasskeyEvent> events = store.readSnapshot().getPendingEvents();
        assertEquals("used", events.get(events.size() - 1).getType());
        assertNotNull(store.readSnapshot().getPasskeys().get(0).getLastUsedAt());
    }

    @Test
    public void passkeyCreationRefusesUnverifiedOriginsForeignRpIdsOtherAlgorithmsAndExcludedCredentials() {
        vault(true, false, false, List.of());
        String json = passkeyRequest("example.com", "");
        // An app caller with no signature and no origin gets no origin from OriginResolver, so
        // creation stops before any RP check.
        Activity unsigned = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY), new CreatePublicKeyCredentialRequest(json), SHOP, signedBy(null), null);
        assertTrue(createError(unsigned).contains("Unverified caller origin"));
        // evil.com is neither ORIGIN's host nor a parent domain of it.
        Activity foreign = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY), new CreatePublicKeyCredentialRequest(passkeyRequest("evil.com", "")), BROWSER, APP_SIGNATURE, ORIGIN);
        assertTrue(createError(foreign).contains("RP ID does not match origin"));
        Activity rsaOnly = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY),
                new CreatePublicKeyCredentialRequest(passkeyRequest("example.com", ",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-257}]")), BROWSER, APP_SIGNATURE, ORIGIN);
        assertTrue(createError(rsaOnly).contains("Only ES256"));

        // A passkey for the same RP is stored first so the request's excludeCredentials list can
        // name its id; the refusal comes from matching that id against the store.
        PasskeyCredentialPayload existing = PasskeyCrypto.INSTANCE.createPasskey("example.com", "Example", "c", "dXNlci0x", "alice", "Alice", ORIGIN,
                null, null, true, true).getCredential();
        store.recordNativeCreated(existing, "Example", ORIGIN);
        Activity excluded = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY), new CreatePublicKeyCredentialRequest(
                passkeyRequest("example.com", ",\"excludeCredentials\":[{\"type\":\"public-key\",\"id\":\"" + existing.getCredentialId() + "\"}]")),
                BROWSER, APP_SIGNATURE, ORIGIN);
        assertTrue(createError(excluded).contains("already exists"));
    }

    @Test
    public void signedOutAndOfflineVaultsAskFirst() {
        vault(false, false, false, List.of());
        String json = passkeyRequest("example.com", "");
        Activity signedOut = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY), new CreatePublicKeyCredentialRequest(json), BROWSER, APP_SIGNATURE, ORIGIN);
        // The dialog asks the user to sign in; its positive button opens MainActivity and ends the
        // request with a Redirected to sign in error.
        AlertDialog signIn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请先登录 KeyNest", shadowOf(signIn).getTitle().toString());
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dart.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(createError(signedOut).contains("Redirected to sign in"));

        // An offline, signed-out vault also asks first, but confirming continues: after
        // verification a registration is returned and the passkey is stored locally.
        vault(false, true, false, List.of());
        Activity offline = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSKEY), new CreatePublicKeyCredentialRequest(json), BROWSER, APP_SIGNATURE, ORIGIN);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dart.idle();
        Dart.verifyUser();
        assertNotNull(createdData(offline).getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
        assertEquals(1, store.readSnapshot().getPasskeys().size());
    }

    @Test
    public void aPasswordIsSavedAndFilledWithTheTotpCodeCopied() throws Exception {
        // No vault() call precedes the save. The username has surrounding spaces and the caller
        // has no origin; the pending event shows the name trimmed to bob, the password kept as
        // given and the caller's package recorded.
        Activity saver = create(entryIntent(PasskeyProviderActivity.ACTION_CREATE_PASSWORD), new CreatePasswordRequest(" bob ", "pw-456"), SHOP, APP_SIGNATURE, null);
        Dart.verifyUser();
        assertNotNull(createdData(saver));
        PendingPasskeyEvent saved = store.readSnapshot().getPendingEvents().get(0);
        assertEquals("password_saved", saved.getType());
        assertEquals("bob", saved.getUsername());
        assertEquals("pw-456", saved.getPassword());
        assertEquals(SHOP, saved.getAndroidPackage());

        vault(true, false, false, List.of(shopLogin()));
        CallingAppInfo caller = new CallingAppInfo(SHOP, APP_SIGNATURE, null);
        List<CredentialEntry> entries = beginGet(caller, new BeginGetPasswordOption(Set.of(), new android.os.Bundle(), "pw")).getCredentialEntries();
        // The saved login still waits for the app to take it, so it is offered beside the synced one.
        assertEquals(2, entries.size());
        // The second entry is the synced shopLogin() record; the first is the bob login still
        // waiting in the event queue.
        PasswordCredentialEntry entry = (PasswordCredentialEntry) entries.get(1);
        assertEquals("alice", entry.getUsername().toString());
        Activity filler = get(shadowOf(entry.getPendingIntent()).getSavedIntent(), new GetPasswordOption(), SHOP, null);
        Dart.verifyUser();
        android.os.Bundle credential = gotData(filler);
        assertEquals("alice", credential.getString("androidx.credentials.BUNDLE_KEY_ID"));
        assertEquals("s3cret!", credential.getString("androidx.credentials.BUNDLE_KEY_PASSWORD"));
        // Filling also copies the login's current TOTP code to the clipboard; the expected value
        // is regenerated from shopLogin()'s secret, algorithm, digits and period at the current
        // time.
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(AndroidTotpGenerator.INSTANCE.generate("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "SHA1", 6, 30, System.currentTimeMillis()), code);
    }

    @Test
    public void aLockedVaultOffersOnlyUnlockAndShowsTheUnlockDialog() {
        vault(true, false, true, List.of(shopLogin()));
        BeginGetCredentialResponse offered = beginGet(new CallingAppInfo(SHOP, APP_SIGNATURE, null),
                new BeginGetPasswordOption(Set.of(), new android.os.Bundle(), "pw"));
        assertTrue(offered.getCredentialEntries().isEmpty());
        assertEquals(1, offered.getAuthenticationActions().size());
        Intent unlock = shadowOf(offered.getAuthenticationActions().get(0).getPendingIntent()).getSavedIntent();
        assertEquals(PasskeyProviderActivity.ACTION_UNLOCK_VAULT, unlock.getAction());

        // Opened from the action's saved intent, the activity shows a locked-vault dialog; its
        // negative button ends the get with a Vault locked error.
        Activity activity = Robolectric.buildActivity(PasskeyProviderActivity.class, unlock).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("保险库已锁定", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Dart.idle();
        assertTrue(getError(activity).contains("Vault locked"));

        // A direct get of record 7 while locked shows the dialog too; its positive button starts
        // MainActivity, and the request still ends with a Vault locked error.
        Activity locked = get(entryIntent(PasskeyProviderActivity.ACTION_GET_PASSWORD).putExtra("record_id", 7L), new GetPasswordOption(), SHOP, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dart.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
        assertTrue(getError(locked).contains("Vault locked"));
    }

    @Test
    public void clearingCredentialStateSucceeds() {
        // The clear-state request needs no vault and reports success synchronously, so the flag
        // can be read right after the call.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        service().onClearCredentialStateRequest(new ProviderClearCredentialStateRequest(new CallingAppInfo(SHOP, APP_SIGNATURE, null)),
                new CancellationSignal(), new OutcomeReceiver<>() {
                    public void onResult(Void result) {
                        done.set(true);
                    }

                    public void onError(androidx.credentials.exceptions.ClearCredentialException error) {
                        throw new AssertionError(error);
                    }
                });
        assertTrue(done.get());
    }
}
