/*
 * Carries one saved login, with optional TOTP settings, to and from JSON. toJsonObject writes each
 * field under its own property name. fromJson reads the fields back with defaults, trimming and
 * clamping, so a round trip can change values. fromMap passes map input through fromJson and turns
 * parse failures into null.
 */
package com.weltatro.totp.autofill

import org.json.JSONArray
import org.json.JSONObject

data class PasswordCredentialPayload(
    val recordId: Long,
    val title: String,
    val username: String,
    val password: String,
    val urls: List<String> = emptyList(),
    val androidPackages: List<String> = emptyList(),
    val issuer: String = "",
    val totpSecret: String = "",
    val totpDigits: Int = 6,
    val totpPeriod: Int = 30,
    val totpAlgorithm: String = "SHA1",
    val isFavorite: Boolean = false
) {
    /**
     * The two lists become JSONArrays so that fromJson's array readers can read them back.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("recordId", recordId)
            put("title", title)
            put("username", username)
            put("password", password)
            put("urls", JSONArray(urls))
            put("androidPackages", JSONArray(androidPackages))
            put("issuer", issuer)
            put("totpSecret", totpSecret)
            put("totpDigits", totpDigits)
            put("totpPeriod", totpPeriod)
            put("totpAlgorithm", totpAlgorithm)
            put("isFavorite", isFavorite)
        }
    }

    companion object {
        fun fromJson(jsonObject: JSONObject): PasswordCredentialPayload {
            // A missing or non-array "urls" gives an empty list, and blank entries are dropped
            // after trimming, e.g. [" a.com ", ""] becomes ["a.com"].
            val urlsArray = jsonObject.optJSONArray("urls") ?: JSONArray()
            val urls = buildList {
                for (index in 0 until urlsArray.length()) {
                    val value = urlsArray.optString(index, "").trim()
                    if (value.isNotEmpty()) {
                        add(value)
                    }
                }
            }
            val androidPackagesArray = jsonObject.optJSONArray("androidPackages") ?: JSONArray()
            val androidPackages = buildList {
                for (index in 0 until androidPackagesArray.length()) {
                    // Package names are also lowercased, so " Com.Example " is stored as
                    // "com.example".
                    val value = androidPackagesArray.optString(index, "").trim().lowercase()
                    if (value.isNotEmpty()) {
                        add(value)
                    }
                }
            }
            return PasswordCredentialPayload(
                recordId = jsonObject.optLong("recordId", 0L),
                title = jsonObject.optString("title", "").trim(),
                username = jsonObject.optString("username", "").trim(),
                password = jsonObject.optString("password", ""),
                urls = urls,
                androidPackages = androidPackages,
                issuer = jsonObject.optString("issuer", "").trim(),
                totpSecret = jsonObject.optString("totpSecret", "").trim(),
                totpDigits = jsonObject.optInt("totpDigits", 6).let { if (it == 8) 8 else 6 },
                totpPeriod = jsonObject.optInt("totpPeriod", 30).coerceIn(10, 120),
                totpAlgorithm = jsonObject.optString("totpAlgorithm", "SHA1").uppercase().ifEmpty { "SHA1" },
                isFavorite = jsonObject.optBoolean("isFavorite", false)
            )
        }

        /**
         * Returns null if building the JSONObject or parsing throws, or if the entry has neither a
         * password nor a TOTP secret.
         */
        fun fromMap(map: Map<String, Any?>): PasswordCredentialPayload? {
            return runCatching { fromJson(JSONObject(map)) }
                .getOrNull()
                ?.takeIf { it.password.isNotEmpty() || it.totpSecret.isNotEmpty() }
        }
    }
}
