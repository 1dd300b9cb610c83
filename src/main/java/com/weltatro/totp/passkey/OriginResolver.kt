package com.weltatro.totp.passkey

import androidx.credentials.provider.CallingAppInfo
import java.net.URI

/**
 * The WebAuthn origin of a Credential Manager caller, and whether an RP ID may be used from it.
 */
object OriginResolver {
    private const val APK_KEY_HASH_PREFIX = "android:apk-key-hash:"

    /**
     * A privileged browser's request carries the web origin the system verified. Any other app is
     * named by the SHA-256 of its signing certificate; null when it has none.
     */
    fun resolveOrigin(callingAppInfo: CallingAppInfo): String? {
        if (callingAppInfo.isOriginPopulated()) {
            return callingAppInfo.origin?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        }
        val signingInfo = callingAppInfo.signingInfo
        val signers = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        val certificate = signers?.firstOrNull() ?: return null
        return APK_KEY_HASH_PREFIX + PasskeyCrypto.base64UrlEncode(PasskeyCrypto.sha256(certificate.toByteArray()))
    }

    fun isRpIdValidForOrigin(rpId: String, origin: String): Boolean {
        if (origin.startsWith(APK_KEY_HASH_PREFIX)) return true
        if (!origin.startsWith("https://", ignoreCase = true)) return false
        val host = runCatching { URI(origin).host }.getOrNull()?.lowercase()?.trim('.') ?: return false
        val rp = rpId.trim().lowercase().trim('.')
        return rp.isNotEmpty() && (host == rp || host.endsWith(".$rp"))
    }
}
