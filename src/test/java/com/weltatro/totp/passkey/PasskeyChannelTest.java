/*
 * Checks the provider's data side. This covers the Flutter method channel reached through the Dart
 * harness (Dart.start(), dart.call on Dart.PASSKEY, dart.sent) and PasskeyVaultStore's merge,
 * pending-event and matching rules. It also covers the helpers for CBOR, base64url and caller
 * origins. Channel tests start the harness first and read back through a separate store object on
 * the same application, so what a channel call wrote is checked as stored on disk. The other tests
 * use the store or helpers directly.
 */
package com.weltatro.totp.passkey;

import android.content.Intent;
import android.content.pm.SigningInfo;

import androidx.credentials.provider.CallingAppInfo;

import com.weltatro.totp.Dart;
import com.weltatro.totp.autofill.PasswordCredentialPayload;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasskeyChannelTest {
    private PasskeyVaultStore store;

    @Before
    public void setUp() {
        Dart.installKeyStore();
        store = new PasskeyVaultStore(RuntimeEnvironment.getApplication());
    }

    /**
     * The map form of a passkey as the channel sends it; keys mix camel and snake case, and the RP
     * matching below shows fromJson reads rp_id from it.
     */
    private static Map<String, Object> passkeyMap(String id, String rpId, boolean discoverable) {
        Map<String, Object> map = new HashMap<>();
        map.put("credentialId", id);
        map.put("rp_id", rpId);
        map.put("user_name", "alice");
        map.put("privateKey", "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg");
        map.put("discoverable", discoverable);
        map.put("createdAt", "2026-01-01T00:00:00Z");
        return map;
    }

    /**
     * The same data parsed through PasskeyCredentialPayload.fromJson, for writing to the store
     * directly.
     */
    private static PasskeyCredentialPayload passkey(String id, String rpId, boolean discoverable) {
        return PasskeyCredentialPayload.Companion.fromJson(new JSONObject(passkeyMap(id, rpId, discoverable)));
    }

    @Test
    public void syncSnapshotIsStoredEncryptedAndReportedByGetStatus() throws Exception {
        Dart dart = Dart.start();
        Map<String, Object> args = new HashMap<>();
        // The second passkey has an empty credential id and the second password has no username or
        // password; counts of 1 below show both are dropped at sync.
        args.put("passkeys", List.of(passkeyMap("cred-1", "example.com", true), passkeyMap("", "dropped.com", true)));
        args.put("passwords", List.of(Map.of("recordId", 9, "title", "Mail", "username", "alice", "password", "hunter2"),
                Map.of("recordId", 10, "title", "Empty")));
        args.put("isAuthenticated", true);
        args.put("accountLabel", "alice@vault");
        assertEquals(true, dart.call(Dart.PASSKEY, "syncSnapshot", args).value);

        Map<?, ?> status = (Map<?, ?>) dart.call(Dart.PASSKEY, "getStatus", null).value;
        assertEquals(1, status.get("passkeyCount"));
        assertEquals(1, status.get("passwordCount"));
        // The OS check passes on the Robolectric SDK, and copyTotpOnFill reads true though the
        // arguments never set it.
        assertEquals(true, status.get("osVersionOk"));
        assertEquals("Android 14", status.get("minOsLabel"));
        PasskeyVaultSnapshot snapshot = store.readSnapshot();
        assertTrue(snapshot.isAuthenticated());
        assertEquals("alice@vault", snapshot.getAccountLabel());
        assertTrue(snapshot.getCopyTotpOnFill());

        // Read as ISO-8859-1, every byte maps to one char, so the plaintext password would show up
        // if the file held it unencrypted.
        byte[] file = Files.readAllBytes(new File(dart.activity.getFilesDir(), "lc_passkey_provider_v1.enc").toPath());
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("hunter2"));
    }

    @Test
    public void pendingEventsReachDartUntilAcked() throws Exception {
        Dart dart = Dart.start();
        store.writeSyncedSnapshot(List.of(), List.of(new PasswordCredentialPayload(3L, "Shop", "bob", "pw", List.of(), List.of(),
                "", "", 6, 30, "SHA1", false)), true, false, false, false, true, "");
        // Given with spaces and capitals; the event and the stored login both hold the package
        // trimmed and lower-cased.
        store.recordNativeAppBinding(3L, " Com.Example.Shop ");
        // Only a notification goes to Dart; the events themselves are fetched with
        // drainPendingEvents.
        PasskeyProviderBridge.Companion.notifyPendingEventsChanged();
        List<MethodCall> sent = dart.sent(Dart.PASSKEY);
        assertEquals("onPendingEventsChanged", sent.get(0).method);

        List<?> events = (List<?>) dart.call(Dart.PASSKEY, "drainPendingEvents", null).value;
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("app_binding_added", event.get("type"));
        assertEquals("com.example.shop", event.get("androidPackage"));
        // Draining does not remove events: a second drain still returns one, and only
        // ackPendingEvents with the event's id clears the queue.
        assertEquals(1, ((List<?>) dart.call(Dart.PASSKEY, "drainPendingEvents", null).value).size());
        dart.call(Dart.PASSKEY, "ackPendingEvents", Map.of("eventIds", List.of(event.get("eventId"))));
        assertTrue(((List<?>) dart.call(Dart.PASSKEY, "drainPendingEvents", null).value).isEmpty());
        assertEquals(List.of("com.example.shop"), store.readSnapshot().getPasswords().get(0).getAndroidPackages());

        // A store that cannot be read is not written over by a record, only replaced by the app's sync.
        File file = new File(dart.activity.getFilesDir(), "lc_passkey_provider_v1.enc");
        byte[] unreadable = Files.readAllBytes(file.toPath());
        // Flipping one bit of the last byte leaves a file the store can no longer read; the next
        // assertion compares the whole file byte for byte.
        unreadable[unreadable.length - 1] ^= 1;
        Files.write(file.toPath(), unreadable);
        store.recordNativeAppBinding(3L, "com.example.other");
        assertArrayEquals(unreadable, Files.readAllBytes(file.toPath()));
        // A sync carrying only isAuthenticated replaces the file, after which it reads again.
        dart.call(Dart.PASSKEY, "syncSnapshot", Map.of("isAuthenticated", true));
        assertTrue(store.readSnapshot().isAuthenticated());
    }

    @Test
    public void clearSnapshotEmptiesTheVaultAndSettingsOpen() {
        Dart dart = Dart.start();
        store.writeSyncedSnapshot(List.of(passkey("cred-1", "example.com", true)), List.of(), true, false, false, false, true, "");
        assertEquals(true, dart.call(Dart.PASSKEY, "clearSnapshot", null).value);
        assertEquals(0, ((Map<?, ?>) dart.call(Dart.PASSKEY, "getStatus", null).value).get("passkeyCount"));
        // The settings intent targets the credential-provider screen with the app's own package
        // URI.
        assertEquals(true, dart.call(Dart.PASSKEY, "openSystemSettings", null).value);
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("android.settings.CREDENTIAL_PROVIDER", settings.getAction());
        assertEquals("package:com.weltatro.totp", settings.getData().toString());
    }

    @Test
    public void syncKeepsUnackedCreatedPasskeysAndALockedVaultKeepsOnlyEvents() {
        PasskeyCredentialPayload created = passkey("made-on-device", "example.com", true);
        store.recordNativeCreated(created, "Example", "https://example.com");
        // The device-made passkey's created event is not yet acknowledged, so a sync without it
        // keeps it, placed after the synced ones.
        store.writeSyncedSnapshot(List.of(passkey("synced", "example.com", true)), List.of(), true, false, false, false, true, "");
        PasskeyVaultSnapshot merged = store.readSnapshot();
        assertEquals(2, merged.getPasskeys().size());
        assertEquals("synced", merged.getPasskeys().get(0).getCredentialId());
        assertEquals("made-on-device", merged.getPasskeys().get(1).getCredentialId());

        // With the locked flag and the flag before it set, the snapshot keeps no passkeys but
        // still holds the one pending event, and findMatches finds nothing.
        store.writeSyncedSnapshot(List.of(passkey("synced", "example.com", true)), List.of(), true, false, true, true, true, "");
        PasskeyVaultSnapshot locked = store.readSnapshot();
        assertTrue(locked.getPasskeys().isEmpty());
        assertEquals(1, locked.getPendingEvents().size());
        assertTrue(store.findMatches("example.com", Set.of(), null).isEmpty());
    }

    @Test
    public void pendingEventsSurviveTheirJsonForm() throws Exception {
        // The 0L and the blank string come back as null after the JSON round trip, while the
        // spaced password is kept unchanged; the expected copy spells this out.
        PendingPasskeyEvent event = new PendingPasskeyEvent("e1", "created", passkey("cred-1", "example.com", false), "cred-1",
                "Example", "https://example.com", 0L, "  ", null, " pw ", "com.example", "2026-02-02T00:00:00Z");
        PendingPasskeyEvent back = PendingPasskeyEvent.Companion.fromJson(new JSONObject(event.toJsonObject().toString()));
        assertEquals(event.copy(event.getEventId(), event.getType(), event.getCredential(), event.getCredentialId(), event.getRpName(),
                event.getWebsiteUrl(), null, null, null, " pw ", event.getAndroidPackage(), event.getTimestamp()), back);
        // Incomplete objects parse to null instead of throwing: one with only an eventId and a
        // deleted type, one with no eventId.
        assertNull(PendingPasskeyEvent.Companion.fromJson(new JSONObject("{\"eventId\":\"e2\",\"type\":\"deleted\"}")));
        assertNull(PendingPasskeyEvent.Companion.fromJson(new JSONObject("{\"type\":\"used\"}")));
    }

    @Test
    public void findMatchesHonoursRpIdCallerOriginAllowListAndDiscoverability() {
        // Stored RP ids differ in case and end with a dot; hidden is not discoverable;
        // badexample.com shares a suffix without a dot boundary.
        store.writeSyncedSnapshot(List.of(passkey("ab+/cd==", "Example.COM.", true), passkey("hidden", "example.com", false),
                passkey("other", "badexample.com", true)), List.of(), true, false, false, false, true, "");
        // A spaced, lower-case RP id still finds Example.COM., so the comparison ignores
        // surrounding spaces, case and a trailing dot.
        assertEquals(List.of("ab+/cd=="), ids(store.findMatches(" example.com ", Set.of(), null)));
        // With no RP id the caller host decides: login.example.com reaches example.com as a parent
        // domain, while badexample.com matches only its own passkey.
        assertEquals(List.of("ab+/cd=="), ids(store.findMatches("", Set.of(), "login.example.com")));
        assertEquals(List.of("other"), ids(store.findMatches("", Set.of(), "badexample.com")));
        // An allow list makes the non-discoverable passkey eligible, and ab-_cd matches ab+/cd==
        // because ids are compared in unpadded base64url form.
        assertEquals(List.of("ab+/cd==", "hidden"), ids(store.findMatches("example.com", Set.of("ab-_cd", "hidden"), null)));
        // A blank allow-list entry counts as no list, leaving only discoverable passkeys.
        assertEquals(List.of("ab+/cd=="), ids(store.findMatches("example.com", Set.of(" "), null)));
        // With no RP id and no caller host nothing matches.
        assertTrue(store.findMatches("", Set.of(), null).isEmpty());
    }

    private static List<String> ids(List<PasskeyCredentialPayload> passkeys) {
        return passkeys.stream().map(PasskeyCredentialPayload::getCredentialId).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void cborMapsAreCanonicallyOrdered() {
        // Keys sort by encoded length, then bytewise: 1, 10, -1 and -3 take one byte (01, 0a, 20,
        // 22) and 24 takes two (18 18), so 24 comes last; 300 becomes 19 01 2c, a two-byte
        // unsigned.
        byte[] coseKey = CborEncoder.INSTANCE.encodeIntMap(List.of(
                new Pair<>(-3, new CborEncoder.Value.IntVal(3)), new Pair<>(24, new CborEncoder.Value.IntVal(-7)),
                new Pair<>(1, new CborEncoder.Value.IntVal(2)), new Pair<>(-1, new CborEncoder.Value.IntVal(1)),
                new Pair<>(10, new CborEncoder.Value.IntVal(300))));
        assertArrayEquals(new byte[]{(byte) 0xa5, 0x01, 0x02, 0x0a, 0x19, 0x01, 0x2c, 0x20, 0x01, 0x22, 0x03, 0x18, 0x18, 0x26}, coseKey);
        byte[] attestation = CborEncoder.INSTANCE.encodeStringMap(List.of(
                new Pair<>("authData", new CborEncoder.Value.BytesVal(new byte[]{7})),
                new Pair<>("fmt", new CborEncoder.Value.TextVal("none")),
                new Pair<>("attStmt", new CborEncoder.Value.MapVal(List.of()))));
        // Text keys sort the same way: fmt (header 0x63) comes first at byte 1. After its 4-byte
        // key and the 5-byte none value, the attStmt header 0x67 sits at byte 10, with authData
        // last.
        assertEquals(0x63, attestation[1] & 0xff);
        assertEquals(0x67, attestation[10] & 0xff);
    }

    @Test
    public void base64UrlIsUnpaddedAndDecodesBothAlphabets() {
        // 0xfb 0xff is +/8= in standard base64; the URL alphabet uses - and _ instead of + and /,
        // and the padding is dropped.
        assertEquals("-_8", PasskeyCrypto.INSTANCE.base64UrlEncode(new byte[]{(byte) 0xfb, (byte) 0xff}));
        assertEquals("AAEC", PasskeyCrypto.INSTANCE.base64UrlEncode(new byte[]{0, 1, 2}));
        // Decoding accepts the standard alphabet with padding, and input with surrounding spaces.
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, PasskeyCrypto.INSTANCE.base64UrlDecode("+/8="));
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, PasskeyCrypto.INSTANCE.base64UrlDecode(" -_8 "));
    }

    @Test
    public void callersAreNamedByOriginOrSigningKeyAndRpIdsMustFitTheOrigin() {
        SigningInfo signing = CredentialManagerTest.signedBy(new byte[]{1, 2, 3});
        // An app caller with no web origin is named by the SHA-256 of its signing certificate,
        // base64url-encoded after the android:apk-key-hash: prefix.
        String expected = "android:apk-key-hash:" + PasskeyCrypto.INSTANCE.base64UrlEncode(PasskeyCrypto.INSTANCE.sha256(new byte[]{1, 2, 3}));
        assertEquals(expected, OriginResolver.INSTANCE.resolveOrigin(new CallingAppInfo("com.example.app", signing, null)));
        // A browser's origin is used as given minus the trailing slash; an unsigned caller without
        // an origin gets null.
        assertEquals("https://login.example.com", OriginResolver.INSTANCE.resolveOrigin(new CallingAppInfo("com.android.chrome", signing, "https://login.example.com/")));
        assertNull(OriginResolver.INSTANCE.resolveOrigin(new CallingAppInfo("com.example.app", CredentialManagerTest.signedBy(null), null)));

        // An RP id may be the origin's host or a parent of it, ignoring case and port, but needs a
        // dot boundary and https; the apk-key-hash origin is accepted for example.com.
        assertTrue(OriginResolver.INSTANCE.isRpIdValidForOrigin("example.com", "https://login.example.com"));
        assertTrue(OriginResolver.INSTANCE.isRpIdValidForOrigin("Example.com", "https://example.com:8443"));
        assertFalse(OriginResolver.INSTANCE.isRpIdValidForOrigin("example.com", "https://badexample.com"));
        assertFalse(OriginResolver.INSTANCE.isRpIdValidForOrigin("example.com", "http://example.com"));
        assertTrue(OriginResolver.INSTANCE.isRpIdValidForOrigin("example.com", expected));
    }
}
