/*
 * Tests the pure autofill rules without driving the framework. Field classification and the choice
 * of username, password and OTP fields are checked through AutofillStructureParser on snapshots.
 * Site resolution and credential scoring are checked through AutofillDomainResolver, and codes
 * through AndroidTotpGenerator. Each test builds its input with the small helpers and asserts on
 * the returned form, target or match list.
 */
package com.weltatro.totp.autofill;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AutofillRulesTest {
    /**
     * Only key, hints, input type, HTML type, id entry, text and max length vary; every other
     * constructor argument is fixed to blanks, nulls and the three booleans false, true, true.
     * Tests pass -1 as maxLength for fields that carry no length.
     */
    private static AutofillNodeSnapshot field(String key, String idEntry, int inputType, String htmlType, int maxLength, String text, String... hints) {
        return new AutofillNodeSnapshot(key, List.of(hints), inputType, "", htmlType, "", "", "", idEntry, "", "", null, null,
                text, false, true, true, maxLength);
    }

    private static ParsedAutofillForm parse(AutofillNodeSnapshot... fields) {
        // Every form is parsed as if it came from the same app package.
        return AutofillStructureParser.INSTANCE.parseSnapshots("com.example.app", List.of(fields));
    }

    @Test
    public void explicitSignalsWinOverKeywordsInClassification() {
        // The first field's HTML type marks it as a password despite its "search_box" id, and the
        // second counts through its hint. Two password fields make this a new-password form, and
        // the submitted password comes from the first.
        ParsedAutofillForm signUp = parse(field("n_0", "search_box", 0, "password", -1, "s3cret"),
                field("n_1", "confirm_password", 0, "", -1, "", "password"));
        assertEquals("n_0", signUp.getPasswordNodeKey());
        assertEquals(List.of("n_0", "n_1"), signUp.getAllPasswordNodeKeys());
        assertTrue(signUp.isNewPasswordForm());
        assertEquals("s3cret", signUp.getSubmittedPassword());

        // Of two "auth_code" fields, the one with max length 6 is the OTP field. A "search_user"
        // id does not make a username, and a form with only a "city" field parses to null.
        ParsedAutofillForm codes = parse(field("n_0", "auth_code", 0, "", 4, ""), field("n_1", "auth_code", 0, "", 6, ""),
                field("n_2", "search_user", 0, "", -1, ""));
        assertEquals("n_1", codes.getOtpNodeKey());
        assertNull(codes.getUsernameNodeKey());
        assertNull(parse(field("n_0", "city", 0, "", -1, "")));
        // An email address is a username, not a postal address.
        assertEquals("n_0", parse(field("n_0", "email_address", 1, "", -1, ""), field("n_1", "pwd", 0x81, "", -1, "")).getUsernameNodeKey());
    }

    @Test
    public void withoutAUsernameFieldTheLastTextFieldBeforeThePasswordIsUsed() {
        // 0x12 is TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD. "handle" is the last text
        // field before the PIN, so it becomes the username and its value is trimmed. The field
        // after the PIN is not considered.
        ParsedAutofillForm form = parse(field("n_0", "first", 0, "", -1, "x"), field("n_1", "handle", 0, "", -1, " dana "),
                field("n_2", "pin", 0x12, "", -1, "1234"), field("n_3", "after", 0, "", -1, "later"));
        assertEquals("n_1", form.getUsernameNodeKey());
        assertEquals("dana", form.getSubmittedUsername());
        assertTrue(form.isNumericPassword());
        // The asserts show that a numeric password form does not offer to save.
        assertFalse(form.getShouldOfferSave());
    }

    @Test
    public void targetsResolveTheirSiteAndInsecureHttp() {
        // Package and domain are trimmed and lowercased, the domain also loses its leading and
        // trailing dots, and the scheme is lowercased. The target holds package, trusted-browser
        // flag, domain, scheme and the insecure-http flag.
        AutofillTarget browser = AutofillDomainResolver.INSTANCE.resolveTarget(" Com.Android.Chrome ", " .Login.Example.com. ", "HTTP");
        assertEquals(new AutofillTarget("com.android.chrome", true, "login.example.com", "http", true), browser);
        // Plain http to localhost is not flagged as insecure.
        assertFalse(AutofillDomainResolver.INSTANCE.resolveTarget("org.mozilla.firefox", "localhost", "http").isInsecureHttp());
        // With an origin URL, its host is the domain rather than the relying-party id. With no
        // origin, the lowercased relying-party id is used, and an ordinary app is not a trusted
        // browser.
        AutofillTarget fromOrigin = AutofillDomainResolver.INSTANCE.resolveTarget("com.example.app",
                null, null, "https://Shop.Example.com/cart", "example.com");
        assertEquals("shop.example.com", fromOrigin.getWebDomain());
        AutofillTarget fromRpId = AutofillDomainResolver.INSTANCE.resolveTarget("com.example.app",
                null, null, null, "Example.com");
        assertEquals("example.com", fromRpId.getWebDomain());
        assertFalse(fromRpId.isTrustedBrowser());
    }

    /**
     * A blank TOTP secret, with one URL and one package, or empty lists where null is passed.
     */
    private static PasswordCredentialPayload saved(long id, String url, String pkg) {
        return new PasswordCredentialPayload(id, "t" + id, "u", "p", url == null ? List.of() : List.of(url),
                pkg == null ? List.of() : List.of(pkg), "", "", 6, 30, "SHA1", false);
    }

    @Test
    public void matchesAreScoredBestFirstAndNonMatchesLeftOut() {
        AutofillTarget github = new AutofillTarget("com.github.android", false, "github.com", "https", false);
        // A package match scores 100, a URL without a scheme on the exact host scores 90, and a
        // subdomain of the target scores 70. Another domain is dropped, and results are ordered
        // best first, giving ids 4, 2, 1.
        List<MatchedPasswordCredential> matches = AutofillDomainResolver.INSTANCE.matchCredentials(github, List.of(
                saved(1, "https://gist.github.com", null), saved(2, "github.com/login", null), saved(3, "https://gitlab.com", null),
                saved(4, null, "com.github.android")));
        assertEquals(List.of(4L, 2L, 1L), matches.stream().map(m -> m.getCredential().getRecordId()).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of(100, 90, 70), matches.stream().map(MatchedPasswordCredential::getScore).collect(java.util.stream.Collectors.toList()));

        // An app target with no web domain still matches a URL credential, here at score 80.
        AutofillTarget app = new AutofillTarget("com.github.android", false, null, null, false);
        assertEquals(80, AutofillDomainResolver.INSTANCE.matchCredentials(app, List.of(saved(5, "https://github.com", null))).get(0).getScore());

        // A credential that also names the browser's package does not match other sites opened in
        // that browser. On its own site it scores 90 through its URL, not 100 through the package.
        PasswordCredentialPayload savedFromChrome = saved(6, "https://news.example", "com.android.chrome");
        AutofillTarget otherSite = new AutofillTarget("com.android.chrome", true, "shop.example", "https", false);
        assertTrue(AutofillDomainResolver.INSTANCE.matchCredentials(otherSite, List.of(savedFromChrome)).isEmpty());
        AutofillTarget ownSite = new AutofillTarget("com.android.chrome", true, "news.example", "https", false);
        assertEquals(90, AutofillDomainResolver.INSTANCE.matchCredentials(ownSite, List.of(savedFromChrome)).get(0).getScore());
    }

    @Test
    public void totpMatchesTheRfc6238Vectors() {
        // These are the base32 keys of the RFC 6238 test vectors for the three hash functions, and
        // the expected 8-digit codes are the codes at the given times.
        String sha1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        String sha256 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====";
        String sha512 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=";
        AndroidTotpGenerator totp = AndroidTotpGenerator.INSTANCE;
        // Times are in milliseconds, so 59_000 is 59 s, which is counter 1 with a 30 s step.
        assertEquals("94287082", totp.generate(sha1, "SHA1", 8, 30, 59_000L));
        // The algorithm name is matched without regard to case, and "SHA-512" with a hyphen is
        // accepted as well.
        assertEquals("07081804", totp.generate(sha1, "sha1", 8, 30, 1_111_111_109_000L));
        assertEquals("65353130", totp.generate(sha1, "SHA1", 8, 30, 20_000_000_000_000L));
        assertEquals("46119246", totp.generate(sha256, "SHA256", 8, 30, 59_000L));
        assertEquals("90693936", totp.generate(sha512, "SHA-512", 8, 30, 59_000L));
        assertEquals("287082", totp.generate("gezd-gnbv gy3t qojq gezd gnbv gy3t qojq", "SHA1", 7, 30, 59_000L));
        // A secret with characters outside base32, or one too short to decode, gives null instead
        // of a code.
        assertNull(totp.generate("not base32!", "SHA1", 6, 30, 59_000L));
        assertNull(totp.generate("A", "SHA1", 6, 30, 59_000L));
    }
}
