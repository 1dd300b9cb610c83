/*
 * Builds software passkeys. createPasskey generates a P-256 key pair and a random credential id,
 * packs them into WebAuthn authenticator data and a "none" attestation, and returns both a stored
 * credential payload and the registration response JSON. signAssertion later rebuilds the PKCS#8
 * private key from that payload, creates authenticator data for the same rpId and signs it
 * together with the client data hash. Both paths share sha256 and an unpadded base64url codec
 * whose decoder also accepts the standard alphabet. The object holds no mutable state; each call
 * creates its own key, random source and digest.
 */
package com.weltatro.totp.passkey

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

object PasskeyCrypto {
    const val COSE_ALG_ES256 = -7
    /**
     * Sixteen-byte AAGUID written into the attested credential data right after the sign count;
     * its bytes are used exactly as given.
     */
    val WELTATRO_AAGUID = byteArrayOf(
        0x6c, 0x63, 0x70, 0x6b, 0x31, 0x30, 0x4b, 0x39,
        0x9a.toByte(), 0x2f, 0x7d, 0x41, 0x88.toByte(), 0x5c, 0xe3.toByte(), 0x01,
    )

    fun createPasskey(
        rpId: String,
        accountName: String,
        challenge: String,
        userId: String,
        userDisplayName: String,
        displayName: String,
        origin: String,
        presetClientData: ByteArray? = null,
        androidPackageName: String? = null,
        backupEligible: Boolean = true,
        userVerified: Boolean = true,
    ): CreatedPasskeyResult {
        // 32 random bytes become rawId, and base64url-encoded without padding they form the
        // 43-character credential id stored in the payload.
        val credentialIdBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val credentialId = base64UrlEncode(credentialIdBytes)
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = keyPairGenerator.generateKeyPair()
        val publicKey = keyPair.public as ECPublicKey
        // BigInteger.toByteArray is signed and minimal, so a coordinate may come out as 33 bytes
        // with a leading zero or shorter than 32; pad32 turns both cases into the fixed 32 bytes
        // COSE expects.
        val x = publicKey.w.affineX.toByteArray().pad32()
        val y = publicKey.w.affineY.toByteArray().pad32()
        // COSE_Key map: label 1 (kty) = 2 for EC2, 3 (alg) = -7 for ES256, -1 (crv) = 1 for P-256,
        // -2 and -3 the x and y coordinates.
        val coseKey = CborEncoder.encodeIntMap(
            listOf(
                1L to CborEncoder.Value.IntVal(2),
                3L to CborEncoder.Value.IntVal(COSE_ALG_ES256.toLong()),
                -1L to CborEncoder.Value.IntVal(1),
                -2L to CborEncoder.Value.BytesVal(x),
                -3L to CborEncoder.Value.BytesVal(y),
            ),
        )
        val rpIdHash = sha256(rpId.toByteArray(Charsets.UTF_8))
        // WebAuthn flag bits: 0x01 user present, 0x04 backup eligible and 0x08 backed up when
        // backupEligible, 0x40 attested credential data included, and 0x10 user verified when
        // requested.
        val flags = (0x01 or 0x40 or (if (backupEligible) 0x04 or 0x08 else 0x00) or
            if (userVerified) 0x10 else 0x00).toByte()
        // rpIdHash, flags, sign count, AAGUID, credential id length and id, COSE public key
        val authData = ByteArrayOutputStream().apply {
            write(rpIdHash)
            write(byteArrayOf(flags))
            write(byteArrayOf(0, 0, 0, 0))
            write(WELTATRO_AAGUID)
            val idLength = credentialIdBytes.size
            // Credential id length as a two-byte big-endian value, so 32 is written as 0x00 0x20.
            write(byteArrayOf((idLength shr 8).toByte(), (idLength and 0xff).toByte()))
            write(credentialIdBytes)
            write(coseKey)
        }.toByteArray()
        // Attestation format "none" with an empty statement, so a verifier takes the public key
        // straight from authData.
        val attestationObject = CborEncoder.encodeStringMap(
            listOf(
                "fmt" to CborEncoder.Value.TextVal("none"),
                "attStmt" to CborEncoder.Value.MapVal(emptyList()),
                "authData" to CborEncoder.Value.BytesVal(authData),
            ),
        )
        // When presetClientData is given, clientDataJSON is the fixed string instead of built
        // JSON; otherwise the create-type client data is serialised to UTF-8 and
        // base64url-encoded.
        val clientDataJson = presetClientData?.let { "e30" } ?: JSONObject().apply {
            put("type", "webauthn.create")
            put("challenge", challenge)
            put("origin", origin)
            put("crossOrigin", false)
            if (!androidPackageName.isNullOrBlank()) {
                put("androidPackageName", androidPackageName)
            }
        }.toString().toByteArray(Charsets.UTF_8).let(::base64UrlEncode)
        val publicKeyB64 = base64UrlEncode(keyPair.public.encoded)
        // The private key is kept in its PKCS#8 encoding, which signAssertion relies on to rebuild
        // the key.
        val privateKeyB64 = base64UrlEncode(keyPair.private.encoded)
        val now = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        // rpName and userDisplayName fall back to rpId and userDisplayName when blank, and
        // discoverable mirrors backupEligible.
        val credential = PasskeyCredentialPayload(
            credentialId = credentialId,
            rpId = rpId,
            rpName = accountName.ifBlank { rpId },
            userHandle = userId,
            userName = userDisplayName,
            userDisplayName = displayName.ifBlank { userDisplayName },
            keyAlgorithm = COSE_ALG_ES256,
            privateKey = privateKeyB64,
            signCount = 0,
            discoverable = backupEligible,
            createdAt = now,
            lastUsedAt = null,
        )
        // id and rawId both carry the base64url credential id, and the response repeats authData
        // alongside the attestation object that already contains it.
        val resultJson = JSONObject().apply {
            put("id", credentialId)
            put("rawId", credentialId)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            put(
                "response",
                JSONObject().apply {
                    put("clientDataJSON", clientDataJson)
                    put("attestationObject", base64UrlEncode(attestationObject))
                    put("authenticatorData", base64UrlEncode(authData))
                    put("publicKey", publicKeyB64)
                    put("publicKeyAlgorithm", COSE_ALG_ES256)
                    put("transports", JSONArray(listOf("internal", "hybrid")))
                },
            )
            put("clientExtensionResults", JSONObject())
        }.toString()
        return CreatedPasskeyResult(credential, resultJson)
    }

    fun signAssertion(
        credential: PasskeyCredentialPayload,
        challenge: String,
        origin: String,
        presetClientDataHash: ByteArray? = null,
        androidPackageName: String? = null,
        userVerified: Boolean = true,
    ): String {
        // Only ES256 credentials can be used; any other algorithm throws IllegalStateException
        // before the key is parsed.
        if (credential.keyAlgorithm != COSE_ALG_ES256) {
            error("Unsupported Passkey algorithm: ${credential.keyAlgorithm}")
        }
        val privateKey = KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(base64UrlDecode(credential.privateKey)),
        )
        // A supplied presetClientDataHash is signed as-is and clientDataJSON becomes the fixed
        // string; otherwise get-type client data is built, and both its base64url text and its
        // SHA-256 are kept so the signed hash matches the sent JSON.
        val (clientDataJson, clientDataHash) = presetClientDataHash?.let { Pair("e30", it) } ?: run {
            val json = JSONObject().apply {
                put("type", "webauthn.get")
                put("challenge", challenge)
                put("origin", origin)
                put("crossOrigin", false)
                if (!androidPackageName.isNullOrBlank()) {
                    put("androidPackageName", androidPackageName)
                }
            }.toString().toByteArray(Charsets.UTF_8)
            Pair(base64UrlEncode(json), sha256(json))
        }
        // Assertion authData is 37 bytes: rpId hash, flags and a sign count that stays zero. No
        // attested data follows, so 0x40 is absent, while 0x04 and 0x08 are set regardless of the
        // credential's discoverable field.
        val authData = ByteArrayOutputStream().apply {
            write(sha256(credential.rpId.toByteArray(Charsets.UTF_8)))
            write(byteArrayOf((0x01 or 0x04 or 0x08 or if (userVerified) 0x10 else 0x00).toByte()))
            write(byteArrayOf(0, 0, 0, 0))
        }.toByteArray()
        // authData is signed first and clientDataHash second; the JCA provider returns a
        // DER-encoded ECDSA signature.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(authData)
            update(clientDataHash)
            sign()
        }
        return JSONObject().apply {
            put("id", credential.credentialId)
            put("rawId", credential.credentialId)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            put(
                "response",
                JSONObject().apply {
                    put("clientDataJSON", clientDataJson)
                    put("authenticatorData", base64UrlEncode(authData))
                    put("signature", base64UrlEncode(signature))
                    put("userHandle", credential.userHandle)
                },
            )
            put("clientExtensionResults", JSONObject())
        }.toString()
    }

    fun sha256(bytes: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(bytes)
    }

    private fun ByteArray.pad32(): ByteArray {
        // A 33-byte value with a zero first byte carries only a sign byte, so dropping it leaves
        // 32; shorter values are left-padded with zeros, so 31 bytes land at offsets 1 to 31.
        val stripped = if (size == 33 && this[0].toInt() == 0) copyOfRange(1, 33) else this
        return when {
            stripped.size == 32 -> stripped
            stripped.size > 32 -> stripped.copyOfRange(stripped.size - 32, stripped.size)
            else -> ByteArray(32).also { target -> stripped.copyInto(target, 32 - stripped.size) }
        }
    }

    fun base64UrlEncode(bytes: ByteArray): String {
        // No '=' padding is written: a full 3-byte group gives 4 characters, a trailing single
        // byte gives 2 and a trailing pair gives 3. The capacity is the padded length, an upper
        // bound.
        val output = StringBuilder((bytes.size + 2) / 3 * 4)
        var index = 0
        while (index < bytes.size) {
            val chunk = bytes[index].toInt() and 0xff
            val hasSecond = index + 1 < bytes.size
            val hasThird = index + 2 < bytes.size
            val second = if (hasSecond) bytes[index + 1].toInt() and 0xff else 0
            val third = if (hasThird) bytes[index + 2].toInt() and 0xff else 0
            output.append(B64_ALPHABET[chunk ushr 2])
            // Infix and/shl share one precedence and bind left to right, so this is ((chunk and 3)
            // shl 4) combined with the top four bits of second.
            output.append(B64_ALPHABET[(chunk and 0x03 shl 4) or (second ushr 4)])
            if (hasSecond) {
                output.append(B64_ALPHABET[(second and 0x0f shl 2) or (third ushr 6)])
            }
            if (hasThird) {
                output.append(B64_ALPHABET[third and 0x3f])
            }
            index += 3
        }
        return output.toString()
    }

    fun base64UrlDecode(value: String): ByteArray {
        // Padding and surrounding whitespace are removed here; characters outside the table,
        // including non-ASCII ones, are skipped below rather than rejected.
        val input = value.trim().trimEnd('=')
        val output = ByteArrayOutputStream(input.length * 3 / 4 + 2)
        var buffer = 0
        var bits = 0
        // Each valid character adds 6 bits, and once 8 or more are buffered the top byte is
        // emitted. For "AQ", 12 bits accumulate, one byte 0x01 is written and the 4 leftover bits
        // are dropped.
        input.forEach { char ->
            val index = if (char.code < B64_INV.size) B64_INV[char.code] else -1
            if (index >= 0) {
                buffer = (buffer shl 6) or index
                bits += 6
                if (bits >= 8) {
                    bits -= 8
                    output.write((buffer ushr bits) and 0xff)
                }
            }
        }
        return output.toByteArray()
    }

    /**
     * Must stay above B64_INV, because object properties initialise in order and B64_INV reads
     * this string.
     */
    private val B64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    // Accepts both the URL-safe and the standard alphabet
    private val B64_INV = IntArray(128) { -1 }.also { inverse ->
        B64_ALPHABET.forEachIndexed { index, char -> inverse[char.code] = index }
        // Standard-alphabet '+' and '/' decode to the same values as '-' and '_'.
        inverse['+'.code] = 62
        inverse['/'.code] = 63
    }
}
