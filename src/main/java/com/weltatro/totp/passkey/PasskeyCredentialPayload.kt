/*
 * Holds one stored passkey credential and converts it to a JSON object, a plain map, or back from
 * JSON. fromJson trims strings and fills gaps with defaults or with other fields, so partial input
 * still builds a record. toJsonObject writes the same camelCase keys that fromJson reads first.
 */
package com.weltatro.totp.passkey

import org.json.JSONObject

data class PasskeyCredentialPayload(
    val credentialId: String,
    val rpId: String,
    val rpName: String,
    val userHandle: String,
    val userName: String,
    val userDisplayName: String,
    val keyAlgorithm: Int = -7,
    val privateKey: String,
    val signCount: Int = 0,
    val discoverable: Boolean = true,
    val createdAt: String,
    val lastUsedAt: String? = null,
) {
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("credentialId", credentialId)
            put("rpId", rpId)
            put("rpName", rpName)
            put("userHandle", userHandle)
            put("userName", userName)
            put("userDisplayName", userDisplayName)
            put("keyAlgorithm", keyAlgorithm)
            put("privateKey", privateKey)
            put("signCount", signCount)
            put("discoverable", discoverable)
            put("createdAt", createdAt)
            // Writing JSONObject.NULL keeps the key present as an explicit JSON null; putting a
            // Kotlin null would drop the key from the object.
            put("lastUsedAt", lastUsedAt ?: JSONObject.NULL)
        }
    }

    /**
     * Unlike toJsonObject, a missing lastUsedAt stays a Kotlin null here rather than a JSON null
     * marker.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "credentialId" to credentialId,
            "rpId" to rpId,
            "rpName" to rpName,
            "userHandle" to userHandle,
            "userName" to userName,
            "userDisplayName" to userDisplayName,
            "keyAlgorithm" to keyAlgorithm,
            "privateKey" to privateKey,
            "signCount" to signCount,
            "discoverable" to discoverable,
            "createdAt" to createdAt,
            "lastUsedAt" to lastUsedAt,
        )
    }

    companion object {
        fun fromJson(json: JSONObject): PasskeyCredentialPayload {
            // The camelCase key wins; the snake_case key is read only as its fallback, then "" if
            // neither exists, e.g. {"rp_id":" a.com "} gives "a.com".
            val rpId = json.optString("rpId", json.optString("rp_id", "")).trim()
            val userName = json.optString("userName", json.optString("user_name", "")).trim()
            val lastUsedAt =
                when {
                    // A missing key and an explicit JSON null both become "", and so does a blank
                    // string after trimming; each then ends up as null.
                    json.isNull("lastUsedAt") -> ""
                    else -> json.optString("lastUsedAt", "").trim()
                }
            return PasskeyCredentialPayload(
                credentialId =
                    json.optString("credentialId", json.optString("credential_id", ""))
                        .trim(),
                rpId = rpId,
                rpName = json.optString("rpName", rpId).trim().ifEmpty { rpId },
                userHandle = json.optString("userHandle", "").trim(),
                userName = userName,
                userDisplayName =
                    json.optString("userDisplayName", userName).trim().ifEmpty { userName },
                keyAlgorithm = json.optInt("keyAlgorithm", -7),
                privateKey = json.optString("privateKey", "").trim(),
                signCount = json.optInt("signCount", 0),
                discoverable = json.optBoolean("discoverable", true),
                createdAt = json.optString("createdAt", "").trim(),
                lastUsedAt = lastUsedAt.ifEmpty { null },
            )
        }
    }
}
