/*
 * Seals a Base64-encoded secret under an AES key held in the Android Keystore, and opens it again,
 * with Base64 used on both sides. wrapSecret creates the key under a fixed alias on first use
 * through getOrCreateSecretKey. unwrapSecret only looks the key up, so it can open a secret only
 * after a wrap on the same device while that key still exists. Every failure, including blank
 * input and any thrown exception, comes back as null rather than as an exception.
 */
package com.weltatro.totp;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.StringsKt;

public final class DeviceSecretKeystoreHelper {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * unwrapSecret rejects any input that does not begin with this marker, and the match is
     * case-sensitive.
     */
    private static final String ENVELOPE_PREFIX = "ak1:";
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final String KEY_ALIAS = "lc_totp_vault_master_wrap_v1";
    public static final DeviceSecretKeystoreHelper INSTANCE = new DeviceSecretKeystoreHelper();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private DeviceSecretKeystoreHelper() {
    }

    // Encrypts the Base64 secret with the keystore key; result is "ak1:<iv>:<ciphertext>"
    public final String wrapSecret(String masterKey) {
        if (masterKey == null || StringsKt.isBlank(masterKey)) {
            return null;
        }
        try {
            // The DEFAULT flag accepts line breaks in the input. An invalid string throws, and the
            // catch below turns that into null.
            byte[] plainBytes = Base64.decode(StringsKt.trim(masterKey).toString(), Base64.DEFAULT);
            if (plainBytes.length == 0) {
                return null;
            }
            SecretKey key = getOrCreateSecretKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed here, because the key requires randomized encryption. The cipher
            // therefore makes a fresh IV on each call, which getIV reads back afterwards.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(plainBytes);
            byte[] iv = cipher.getIV();
            // The Base64 alphabet has no colon, so a single colon cleanly separates the IV from
            // the ciphertext, which carries the GCM tag at its end.
            return ENVELOPE_PREFIX + Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (Throwable th) {
            return null;
        }
    }

    public final String unwrapSecret(String wrappedSecret) {
        if (wrappedSecret == null || StringsKt.isBlank(wrappedSecret)) {
            return null;
        }
        String trimmed = StringsKt.trim(wrappedSecret).toString();
        if (!StringsKt.startsWith(trimmed, ENVELOPE_PREFIX, false)) {
            return null;
        }
        try {
            // A limit of 2 splits only at the first colon. Any later colon stays in the ciphertext
            // part and makes its decode throw.
            List<String> parts = StringsKt.split(trimmed.substring(ENVELOPE_PREFIX.length()), new String[]{":"}, false, 2);
            if (parts.size() != 2) {
                return null;
            }
            // NO_WRAP matches the encoding used in wrapSecret.
            byte[] iv = Base64.decode(parts.get(0), Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(parts.get(1), Base64.NO_WRAP);
            // Input such as "ak1::xyz" gives an empty IV, so it is rejected before the keystore is
            // touched.
            if (iv.length == 0 || cipherText.length == 0) {
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            // Unlike wrapSecret, this lookup never generates a key, so a missing alias simply
            // yields null.
            Key storedKey = keyStore.getKey(KEY_ALIAS, null);
            SecretKey secretKey;
            if (storedKey instanceof SecretKey) {
                secretKey = (SecretKey) storedKey;
            } else {
                secretKey = null;
            }
            if (secretKey == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The tag length must match the 128-bit default used by wrapSecret.
            // A wrong key, IV or altered ciphertext makes doFinal throw, which returns null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
            // The result is re-encoded without line breaks. It therefore holds the same bytes as
            // wrapSecret's input, though its text may differ from that input.
            return Base64.encodeToString(cipher.doFinal(cipherText), Base64.NO_WRAP);
        } catch (Throwable th) {
            return null;
        }
    }

    private final SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore must be loaded, with a null parameter, before getKey can read an
        // entry.
        keyStore.load(null);
        Key storedKey = keyStore.getKey(KEY_ALIAS, null);
        SecretKey secretKey = null;
        if (storedKey instanceof SecretKey) {
            secretKey = (SecretKey) storedKey;
        }
        if (secretKey != null) {
            return secretKey;
        }
        // Generation runs only when the alias holds no secret key, and generateKey stores the new
        // key under that alias for later calls.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // One 256-bit AES-GCM key both encrypts and decrypts.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setRandomizedEncryptionRequired(true).build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }
}
