/*
 * Holds one passkey or password event and converts it to and from org.json form, plus a plain map.
 * fromJson checks the event id and type, trims text fields and turns blank ones into null.
 * toJsonObject writes only optional fields that have content, so parsing and writing the same
 * record keeps the same keys. toMap instead keeps every key and includes nulls.
 */
package com.weltatro.totp.passkey

import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONObject

data class PendingPasskeyEvent(
    val eventId: String,
    val type: String,
    val credential: PasskeyCredentialPayload?,
    val credentialId: String?,
    val rpName: String?,
    val websiteUrl: String?,
    val recordId: Long? = null,
    val title: String? = null,
    val username: String? = null,
    val password: String? = null,
    val androidPackage: String? = null,
    val timestamp: String,
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("type", type)
        credential?.let { put("credential", it.toJsonObject()) }
        if (!credentialId.isNullOrBlank()) {
            put("credentialId", credentialId)
        }
        if (!rpName.isNullOrBlank()) {
            put("rpName", rpName)
        }
        if (!websiteUrl.isNullOrBlank()) {
            put("websiteUrl", websiteUrl)
        }
        // Zero or negative ids are left out, which matches fromJson mapping them to null.
        if (recordId != null && recordId > 0L) {
            put("recordId", recordId)
        }
        if (!title.isNullOrBlank()) put("title", title)
        if (!username.isNullOrBlank()) put("username", username)
        // The password is checked with isNullOrEmpty instead of isNullOrBlank, and fromJson does
        // not trim it, so a password of spaces only is kept.
        if (!password.isNullOrEmpty()) put("password", password)
        if (!androidPackage.isNullOrBlank()) put("androidPackage", androidPackage)
        put("timestamp", timestamp)
    }

    /**
     * Unlike toJsonObject, this map has every key, with null for absent values, and credential
     * becomes a nested map.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "eventId" to eventId,
        "type" to type,
        "credential" to credential?.toMap(),
        "credentialId" to credentialId,
        "rpName" to rpName,
        "websiteUrl" to websiteUrl,
        "recordId" to recordId,
        "title" to title,
        "username" to username,
        "password" to password,
        "androidPackage" to androidPackage,
        "timestamp" to timestamp,
    )

    companion object {
        // fromJson rejects any type outside this set, and the match is case-sensitive, so
        // "Created" fails.
        private val ALLOWED_TYPES = setOf(
            "created",
            "used",
            "password_saved",
            "app_binding_added",
        )

        // Returns null when eventId is empty after trimming or when type is not allowed.
        fun fromJson(json: JSONObject): PendingPasskeyEvent? {
            val eventId = json.optString("eventId", "").trim()
            val type = json.optString("type", "").trim()
            if (eventId.isEmpty() || type !in ALLOWED_TYPES) {
                return null
            }
            val credentialJson = json.optJSONObject("credential")
            val credentialPayload = credentialJson?.let { PasskeyCredentialPayload.fromJson(it) }
            // The nested credential's id is used only when the top-level credentialId key is
            // missing. A blank top-level value becomes null and does not fall back.
            val fallbackCredentialId = credentialPayload?.credentialId.orEmpty()
            // A missing timestamp becomes the current instant in ISO-8601 UTC, so parsing the same
            // JSON twice can give different timestamps.
            return PendingPasskeyEvent(
                eventId = eventId,
                type = type,
                credential = credentialPayload,
                credentialId = json.optString("credentialId", fallbackCredentialId).trim().takeIf { it.isNotEmpty() },
                recordId = json.takeIf { it.has("recordId") }
                    ?.optLong("recordId", 0L)
                    ?.takeIf { it > 0L },
                rpName = json.optString("rpName", "").trim().takeIf { it.isNotEmpty() },
                websiteUrl = json.optString("websiteUrl", "").trim().takeIf { it.isNotEmpty() },
                title = json.optString("title", "").trim().takeIf { it.isNotEmpty() },
                username = json.optString("username", "").trim().takeIf { it.isNotEmpty() },
                password = json.optString("password", "").takeIf { it.isNotEmpty() },
                androidPackage = json.optString("androidPackage", "").trim().takeIf { it.isNotEmpty() },
                timestamp = json.optString(
                    "timestamp",
                    DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                ),
            )
        }
    }
}
