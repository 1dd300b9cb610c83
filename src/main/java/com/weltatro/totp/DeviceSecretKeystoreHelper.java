package com.weltatro.totp;

import android.security.keystore.KeyGenParameterSpec;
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
    private static final String ENVELOPE_PREFIX = "ak1:";
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * Renaming this alias leaves every existing envelope undecryptable.
     */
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
            byte[] plainBytes = Base64.decode(StringsKt.trim((CharSequence) masterKey).toString(), 0);
            if (plainBytes.length == 0) {
                return null;
            }
            SecretKey key = getOrCreateSecretKey();
            Cipher instance = Cipher.getInstance(TRANSFORMATION);
            // No IV is supplied, so the keystore generates a fresh random one, and
            // setRandomizedEncryptionRequired rejects caller IVs. It must be read back with getIV
            // after doFinal and stored in the envelope.
            instance.init(1, key);
            byte[] doFinal = instance.doFinal(plainBytes);
            byte[] iv = instance.getIV();
            return ENVELOPE_PREFIX + Base64.encodeToString(iv, 2) + ":" + Base64.encodeToString(doFinal, 2);
        } catch (Throwable th) {
            return null;
        }
    }

    public final String unwrapSecret(String wrappedSecret) {
        if (wrappedSecret == null || StringsKt.isBlank(wrappedSecret)) {
            return null;
        }
        String trimmed = StringsKt.trim((CharSequence) wrappedSecret).toString();
        if (!StringsKt.startsWith(trimmed, ENVELOPE_PREFIX, false)) {
            return null;
        }
        try {
            // With a limit of 2, any later colon stays in the ciphertext part, so the split never
            // yields more than two parts.
            List parts = StringsKt.split(trimmed.substring(ENVELOPE_PREFIX.length()), new String[]{":"}, false, 2);
            if (parts.size() != 2) {
                return null;
            }
            // Flag 2 (NO_WRAP) matches the encoding used in wrapSecret.
            byte[] iv = Base64.decode((String) parts.get(0), 2);
            byte[] cipherText = Base64.decode((String) parts.get(1), 2);
            if (iv.length == 0 || cipherText.length == 0) {
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load((KeyStore.LoadStoreParameter) null);
            Key storedKey = keyStore.getKey(KEY_ALIAS, (char[]) null);
            SecretKey secretKey;
            if (storedKey instanceof SecretKey) {
                secretKey = (SecretKey) storedKey;
            } else {
                // The key is never created here, because a new key could not open envelopes sealed
                // by a lost one.
                secretKey = null;
            }
            if (secretKey == null) {
                return null;
            }
            Cipher instance = Cipher.getInstance(TRANSFORMATION);
            // Mode 2 is decrypt. The tag length must match the 128-bit default used by wrapSecret.
            // A wrong key, IV or altered ciphertext makes doFinal throw, which returns null.
            instance.init(2, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
            return Base64.encodeToString(instance.doFinal(cipherText), 2);
        } catch (Throwable th) {
            return null;
        }
    }

    private final SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore instance = KeyStore.getInstance(ANDROID_KEYSTORE);
        instance.load((KeyStore.LoadStoreParameter) null);
        Key storedKey = instance.getKey(KEY_ALIAS, (char[]) null);
        SecretKey secretKey = null;
        if (storedKey instanceof SecretKey) {
            secretKey = (SecretKey) storedKey;
        }
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator instance2 = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // Purposes 3 allow both encrypt and decrypt under one 256-bit AES-GCM key.
        KeyGenParameterSpec build = new KeyGenParameterSpec.Builder(KEY_ALIAS, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).setRandomizedEncryptionRequired(true).build();
        instance2.init(build);
        SecretKey generateKey = instance2.generateKey();
        return generateKey;
    }
}
