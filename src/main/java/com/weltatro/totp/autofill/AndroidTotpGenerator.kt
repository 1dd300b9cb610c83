/*
 * Computes time-based one-time passwords: a Base32 secret becomes the HMAC key, and the current
 * time, divided into period-length steps, becomes an 8-byte big-endian counter that is signed.
 * Four bytes of the MAC are reduced to a zero-padded decimal code. Bad secrets or crypto failures
 * yield null.
 */
package com.weltatro.totp.autofill

import java.nio.ByteBuffer

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.math.pow

object AndroidTotpGenerator {
    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    internal fun decodeBase32(input: String): ByteArray? {
        val clean = input.uppercase().replace(Regex("[\\s\\-=]"), "")
        if (clean.isEmpty()) return null
        val bytes = mutableListOf<Byte>()
        var bits = 0
        var value = 0
        for (char in clean) {
            val index = BASE32_ALPHABET.indexOf(char)
            if (index < 0) return null
            // Each character adds 5 bits, and a byte is emitted once 8 are buffered; leftover bits
            // are dropped. For example, "MY" gives 12 then 24, so value is 408 and 10 bits, which
            // emits 408 shr 2 = 102.
            value = (value shl 5) or index
            bits += 5
            if (bits >= 8) {
                bits -= 8
                bytes.add(((value shr bits) and 0xFF).toByte())
            }
        }
        return bytes.toByteArray()
    }

    fun generate(
        secret: String,
        algorithm: String = "SHA1",
        digits: Int = 6,
        period: Int = 30,
        nowMillis: Long = System.currentTimeMillis()
    ): String? {
        val keyBytes = decodeBase32(secret) ?: return null
        if (keyBytes.isEmpty()) return null
        // Periods are clamped to 10–120 seconds, and any digit count other than 8 becomes 6.
        val safePeriod = period.coerceIn(10, 120)
        val safeDigits = if (digits == 8) 8 else 6
        // For example, 59 000 ms with a 30-second period gives counter 1.
        val counter = (nowMillis / 1000L) / safePeriod
        val counterBytes = ByteBuffer.allocate(8).putLong(counter).array()
        val macAlgorithm = when (algorithm.trim().uppercase()) {
            "SHA256", "SHA-256", "HMACSHA256" -> "HmacSHA256"
            "SHA512", "SHA-512", "HMACSHA512" -> "HmacSHA512"
            else -> "HmacSHA1"
        }
        return runCatching {
            val mac = Mac.getInstance(macAlgorithm)
            mac.init(SecretKeySpec(keyBytes, macAlgorithm))
            val hash = mac.doFinal(counterBytes)
            // Dynamic truncation: the low nibble of the last byte selects four bytes of the hash
            val offset = hash.last().toInt() and 0x0f
            // Masking the top bit keeps the result non-negative for the modulo. The offset is at
            // most 15, so the highest index read is 18.
            val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
            val mod = 10.0.pow(safeDigits).toInt()
            val otp = (binary % mod).toString().padStart(safeDigits, '0')
            otp
        }.getOrNull()
    }
}
