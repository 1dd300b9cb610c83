/*
 * Keeps the provider's passkeys, saved passwords, vault flags and a queue of pending events in one
 * app-private file, encrypted with AES-GCM under a key held in the Android Keystore. Each method
 * that changes the file holds the shared storeLock for its whole read-modify-write: it reads the
 * full snapshot, edits it in memory and hands it to writeLocked. Native actions update the stored
 * lists and also append a pending event. The app reads that queue through drainPendingEvents and
 * removes entries with ackPendingEvents, while writeSyncedSnapshot swaps in the app's vault but
 * reapplies still-queued changes so none are lost before acknowledgement.
 */
package com.weltatro.totp.passkey

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.weltatro.totp.autofill.PasswordCredentialPayload
import java.io.File
import java.security.KeyStore
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances hold no data besides the unreadable flag. All content lives in the file, and the lock
 * is in the companion, so several instances in one process share both.
 */
class PasskeyVaultStore(private val context: Context) {
    /** Set when the last read found a store file that it could not decrypt or parse. */
    private var unreadable = false

    /**
     * Clears unreadable on every call, so any later successful read re-enables writes. A missing
     * file, or one no longer than the IV, yields the default empty snapshot without setting the
     * flag, which lets the next write create the file. Writers call this while already holding
     * storeLock, which works because JVM monitors are reentrant.
     */
    fun readSnapshot(): PasskeyVaultSnapshot = synchronized(storeLock) {
        unreadable = false
        val file = storeFile()
        if (!file.exists()) return PasskeyVaultSnapshot()
        try {
            // File layout: GCM IV followed by the ciphertext.
            val encrypted = file.readBytes()
            if (encrypted.size <= IV_LENGTH_BYTES) return PasskeyVaultSnapshot()
            val iv = encrypted.copyOfRange(0, IV_LENGTH_BYTES)
            val cipherText = encrypted.copyOfRange(IV_LENGTH_BYTES, encrypted.size)
            // If the alias is missing, a new key is generated here. Data sealed under the old key
            // then fails the tag check in doFinal and lands in the catch block below.
            val key = getOrCreateKey() ?: return PasskeyVaultSnapshot()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // GCM checks the 128-bit tag inside doFinal, so wrong-key or altered bytes throw
            // instead of returning garbage plaintext.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            val plain = cipher.doFinal(cipherText)
            val json = JSONObject(String(plain, Charsets.UTF_8))
            val passkeysArray = json.optJSONArray("passkeys") ?: JSONArray()
            val passkeys = buildList {
                for (index in 0 until passkeysArray.length()) {
                    val obj = passkeysArray.optJSONObject(index) ?: continue
                    val payload = PasskeyCredentialPayload.fromJson(obj)
                    // Entries are filtered while loading: a passkey needs a non-empty
                    // credentialId, a password entry needs a password or a TOTP secret, and an
                    // event is dropped when fromJson returns null.
                    if (payload.credentialId.isNotEmpty()) add(payload)
                }
            }
            val passwordsArray = json.optJSONArray("passwords") ?: JSONArray()
            val passwords = buildList {
                for (index in 0 until passwordsArray.length()) {
                    val obj = passwordsArray.optJSONObject(index) ?: continue
                    val payload = PasswordCredentialPayload.fromJson(obj)
                    if (payload.password.isNotEmpty() || payload.totpSecret.isNotEmpty()) add(payload)
                }
            }
            val eventsArray = json.optJSONArray("pendingEvents") ?: JSONArray()
            val events = buildList {
                for (index in 0 until eventsArray.length()) {
                    val obj = eventsArray.optJSONObject(index) ?: continue
                    PendingPasskeyEvent.fromJson(obj)?.let(::add)
                }
            }
            // Missing keys fall back to false for every flag except copyTotpOnFill, which defaults
            // to true, and accountLabel defaults to an empty string.
            PasskeyVaultSnapshot(
                isAuthenticated = json.optBoolean("isAuthenticated", false),
                isOfflineMode = json.optBoolean("isOfflineMode", false),
                isVaultEncrypted = json.optBoolean("isVaultEncrypted", false),
                isVaultLocked = json.optBoolean("isVaultLocked", false),
                copyTotpOnFill = json.optBoolean("copyTotpOnFill", true),
                accountLabel = json.optString("accountLabel", ""),
                passkeys = passkeys,
                passwords = passwords,
                pendingEvents = events,
            )
        } catch (throwable: Throwable) {
            Log.e(TAG, "readSnapshot failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
            // The flag makes writeLocked refuse to write until a later read succeeds or
            // writeSyncedSnapshot clears it.
            unreadable = true
            PasskeyVaultSnapshot()
        }
    }

    /**
     * Reading does not remove anything: the same events come back on every call until
     * ackPendingEvents drops them.
     */
    fun drainPendingEvents(): List<PendingPasskeyEvent> =
        readSnapshot().pendingEvents

    /**
     * Unknown ids are ignored and duplicates collapse into the set. The file is rewritten only
     * when at least one queued event matched.
     */
    fun ackPendingEvents(eventIds: List<String>) = synchronized(storeLock) {
        if (eventIds.isEmpty()) return@synchronized
        val ids = eventIds.toSet()
        val snapshot = readSnapshot()
        val remaining = snapshot.pendingEvents.filterNot { it.eventId in ids }
        if (remaining.size != snapshot.pendingEvents.size) {
            writeLocked(snapshot.copy(pendingEvents = remaining))
        }
    }

    fun writeSyncedSnapshot(
        passkeys: List<PasskeyCredentialPayload>,
        passwords: List<PasswordCredentialPayload> = emptyList(),
        isAuthenticated: Boolean,
        isOfflineMode: Boolean,
        isVaultEncrypted: Boolean,
        isVaultLocked: Boolean,
        copyTotpOnFill: Boolean = true,
        accountLabel: String,
    ) = synchronized(storeLock) {
        // A sync carries the app's whole vault, so it may replace a store that could not be read.
        val previous = readSnapshot().also { unreadable = false }
        // A locked vault stores only the flags and label, with empty passkey and password lists,
        // even if queued created events hold credentials.
        val mergedPasskeys = if (isVaultLocked) {
            emptyList()
        } else {
            // Entries are keyed by raw credentialId, not the normalized form. Example: a sync of A
            // and B plus queued created events for B' and C gives A, B', C, because B' overwrites
            // B's value in B's slot.
            val byCredentialId = linkedMapOf<String, PasskeyCredentialPayload>()
            passkeys.forEach { byCredentialId[it.credentialId] = it }
            previous.pendingEvents
                .filter { it.type == "created" && it.credential != null }
                .forEach { byCredentialId[it.credential!!.credentialId] = it.credential }
            byCredentialId.values.toList()
        }
        val mergedPasswords = if (isVaultLocked) {
            emptyList()
        } else {
            // Queued password saves and app bindings are replayed on top of the synced list, so
            // they stay visible until the app acknowledges them.
            applyPendingPasswordEvents(passwords, previous.pendingEvents)
        }
        // The queue is written back unchanged; only ackPendingEvents removes events.
        writeLocked(
            PasskeyVaultSnapshot(
                isAuthenticated = isAuthenticated,
                isOfflineMode = isOfflineMode,
                isVaultEncrypted = isVaultEncrypted,
                isVaultLocked = isVaultLocked,
                copyTotpOnFill = copyTotpOnFill,
                accountLabel = accountLabel,
                passkeys = mergedPasskeys,
                passwords = mergedPasswords,
                pendingEvents = previous.pendingEvents,
            )
        )
    }

    fun recordNativeCreated(
        credential: PasskeyCredentialPayload,
        webOrigin: String?,
        webModeAccountId: String?,
    ) = synchronized(storeLock) {
        // The new passkey replaces any stored one with the same normalized id. It also replaces
        // one on the same relying party with the same non-empty userHandle, and is then appended
        // at the end.
        val snapshot = readSnapshot()
        // Example: " Example.COM. " is trimmed, lowercased and stripped of dots at its ends to
        // "example.com". findMatches compares relying parties in the same form.
        val rpId = credential.rpId.trim().lowercase().trim('.')
        val normalizedId = normalizeCredentialId(credential.credentialId)
        val passkeys = snapshot.passkeys
            .filterNot { normalizeCredentialId(it.credentialId) == normalizedId }
            .filterNot {
                // An empty userHandle never counts as the same account, so such passkeys survive.
                it.rpId.trim().lowercase().trim('.') == rpId &&
                    it.userHandle.isNotEmpty() &&
                    it.userHandle == credential.userHandle
            }
            .let { it + credential }
        // The event carries the whole credential, which lets writeSyncedSnapshot re-add it after a
        // sync that does not include it yet.
        val event = PendingPasskeyEvent(
            UUID.randomUUID().toString(),
            "created",
            credential,
            credential.credentialId,
            webOrigin,
            webModeAccountId,
            timestamp = credential.createdAt,
        )
        writeLocked(
            snapshot.copy(
                passkeys = passkeys,
                pendingEvents = snapshot.pendingEvents + event,
            )
        )
    }

    /**
     * Matches by normalized id and stamps lastUsedAt with the current UTC time in ISO-8601 form.
     * The event is queued even when no stored passkey matched.
     */
    fun recordNativeUsed(credentialId: String) = synchronized(storeLock) {
        val snapshot = readSnapshot()
        val normalizedId = normalizeCredentialId(credentialId)
        val usedAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        val passkeys = snapshot.passkeys.map { credential ->
            if (normalizeCredentialId(credential.credentialId) == normalizedId) {
                credential.copy(lastUsedAt = usedAt)
            } else {
                credential
            }
        }
        val event = PendingPasskeyEvent(
            eventId = UUID.randomUUID().toString(),
            type = "used",
            credential = null,
            credentialId = credentialId,
            rpName = null,
            websiteUrl = null,
            timestamp = usedAt,
        )
        writeLocked(
            snapshot.copy(
                passkeys = passkeys,
                pendingEvents = snapshot.pendingEvents + event,
            )
        )
    }

    /**
     * Nothing is stored or queued while the vault is locked. Blank title, URL and password become
     * null, and the package is trimmed and lowercased.
     */
    fun recordNativePasswordSaved(
        password: String,
        username: String,
        title: String?,
        websiteUrl: String?,
        androidPackage: String?,
    ) = synchronized(storeLock) {
        val snapshot = readSnapshot()
        if (snapshot.isVaultLocked) return@synchronized
        val event = PendingPasskeyEvent(
            UUID.randomUUID().toString(),
            "password_saved",
            null,
            null,
            null,
            websiteUrl?.trim()?.takeIf { it.isNotEmpty() },
            null,
            title?.trim()?.takeIf { it.isNotEmpty() },
            password.trim().takeIf { it.isNotEmpty() },
            username,
            androidPackage?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
        )
        // The event is applied at once to the stored passwords and also queued, so a later sync
        // replays it. A null password leaves the list unchanged but is still queued.
        val nextEvents = snapshot.pendingEvents + event
        writeLocked(
            snapshot.copy(
                passwords = applyPendingPasswordEvents(snapshot.passwords, listOf(event)),
                pendingEvents = nextEvents,
            )
        )
    }

    /**
     * Non-positive row ids and blank packages are rejected before the file is read. That also
     * means password entries added locally with recordId 0 can never be bound here.
     */
    fun recordNativeAppBinding(credentialRowId: Long, androidPackage: String) = synchronized(storeLock) {
        val normalizedPackage = androidPackage.trim().lowercase()
        if (credentialRowId <= 0L || normalizedPackage.isEmpty()) return@synchronized
        val snapshot = readSnapshot()
        val event = PendingPasskeyEvent(
            eventId = UUID.randomUUID().toString(),
            type = "app_binding_added",
            credential = null,
            credentialId = null,
            rpName = null,
            websiteUrl = null,
            recordId = credentialRowId,
            androidPackage = normalizedPackage,
            timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
        )
        writeLocked(
            snapshot.copy(
                passwords = applyPendingPasswordEvents(snapshot.passwords, listOf(event)),
                pendingEvents = snapshot.pendingEvents + event,
            )
        )
    }

    /**
     * Only logs; neither the file nor the event queue changes.
     */
    fun recordNativePasswordUsed(credentialRowId: Long) {
        if (credentialRowId <= 0L) return
        Log.i(TAG, "Autofill filled credential recordId=$credentialRowId")
    }

    /**
     * Returns what File.delete reports, so false when no file existed. The Keystore key stays, and
     * the next write starts a fresh file.
     */
    fun clearAll(): Boolean = synchronized(storeLock) {
        storeFile().delete()
    }

    fun findMatches(
        rpId: String,
        allowedCredentialIds: Set<String>,
        callerAppOrigin: String? = null,
    ): List<PasskeyCredentialPayload> {
        // The lock is held only inside readSnapshot, so the result may be stale by the time it is
        // filtered.
        val snapshot = readSnapshot()
        if (snapshot.isVaultLocked) return emptyList()
        val requestedRpId = rpId.trim().lowercase().trim('.')
        val callerOrigin = callerAppOrigin
            ?.trim()
            ?.lowercase()
            ?.trim('.')
        // Blank ids are dropped, so a list made only of blanks behaves like an empty one and falls
        // back to discoverable passkeys.
        val normalizedAllowed = allowedCredentialIds.map(::normalizeCredentialId).filter { it.isNotEmpty() }.toSet()
        return snapshot.passkeys.filter { credential ->
            val credentialRpId = credential.rpId.trim().lowercase().trim('.')
            if (credentialRpId.isEmpty()) return@filter false
            // An explicit rpId must match exactly. Without one, the caller origin must equal the
            // relying party or be a subdomain of it: "login.example.com" matches "example.com"
            // through the ".example.com" suffix, but "badexample.com" does not.
            val rpIdMatches = if (requestedRpId.isNotEmpty()) {
                credentialRpId == requestedRpId
            } else {
                callerOrigin != null && (
                    callerOrigin == credentialRpId ||
                        callerOrigin.endsWith(".$credentialRpId")
                    )
            }
            if (!rpIdMatches) {
                return@filter false
            }
            // With an allow-list, only listed ids match, whether discoverable or not. Without one,
            // only discoverable passkeys are offered.
            if (normalizedAllowed.isNotEmpty()) {
                normalizeCredentialId(credential.credentialId) in normalizedAllowed
            } else {
                credential.discoverable
            }
        }
    }

    /**
     * The caller must hold storeLock and must have just called readSnapshot, because the
     * unreadable flag from that read decides whether anything is written.
     */
    private fun writeLocked(snapshot: PasskeyVaultSnapshot) {
        // The empty snapshot read from an unreadable store is not its content, so it is not written over it.
        if (unreadable) {
            Log.e(TAG, "writeLocked skipped: the store could not be read")
            return
        }
        try {
            val json = JSONObject().apply {
                put("isAuthenticated", snapshot.isAuthenticated)
                put("isOfflineMode", snapshot.isOfflineMode)
                put("isVaultEncrypted", snapshot.isVaultEncrypted)
                put("isVaultLocked", snapshot.isVaultLocked)
                put("copyTotpOnFill", snapshot.copyTotpOnFill)
                put("accountLabel", snapshot.accountLabel)
                put("passkeys", JSONArray(snapshot.passkeys.map { it.toJsonObject() }))
                put("passwords", JSONArray(snapshot.passwords.map { it.toJsonObject() }))
                put("pendingEvents", JSONArray(snapshot.pendingEvents.map { it.toJsonObject() }))
            }
            val plain = json.toString().toByteArray(Charsets.UTF_8)
            val key = getOrCreateKey() ?: return
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The key requires randomized encryption, so the cipher picks its own IV. That IV is
            // stored in front of the ciphertext, and readSnapshot splits the file at
            // IV_LENGTH_BYTES to recover it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plain)
            val output = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, output, 0, iv.size)
            System.arraycopy(cipherText, 0, output, iv.size, cipherText.size)
            val file = storeFile()
            // Write to a temp file and rename it over the store file; write directly if the rename fails.
            val tmp = File(file.parentFile, "$STORE_FILENAME.tmp")
            tmp.writeBytes(output)
            // When the rename fails, the store is written in place and the temp file removed. A
            // failure part-way through that direct write can leave the file unreadable.
            if (!tmp.renameTo(file)) {
                file.writeBytes(output)
                tmp.delete()
            }
        } catch (throwable: Throwable) {
            // Failures are only logged; callers get no signal, and the file keeps whatever state
            // it reached.
            Log.e(TAG, "writeLocked failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
    }

    /**
     * AndroidKeyStore needs load(null) before use. An existing key under the alias is reused;
     * otherwise a 256-bit AES key is created for GCM without padding, so the caller cannot supply
     * an IV when encrypting.
     */
    private fun getOrCreateKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun storeFile(): File =
        File(context.applicationContext.filesDir, STORE_FILENAME)

    /**
     * Events are applied in list order to a copy of base. Event types other than the two handled
     * here are ignored.
     */
    private fun applyPendingPasswordEvents(
        base: List<PasswordCredentialPayload>,
        pendingEvents: List<PendingPasskeyEvent>,
    ): List<PasswordCredentialPayload> {
        val items = base.toMutableList()
        for (event in pendingEvents) {
            when (event.type) {
                "password_saved" -> {
                    val secret = event.password ?: continue
                    val username = event.username.orEmpty().trim()
                    val websiteUrl = event.websiteUrl.orEmpty().trim()
                    val androidPackage = event.androidPackage.orEmpty().trim().lowercase()
                    val existingIndex = items.indexOfFirst { existingItem ->
                        passwordMatches(existingItem, username, websiteUrl, androidPackage)
                    }
                    // An existing match keeps its recordId and title and gets the new password,
                    // plus the package if it is not listed yet.
                    if (existingIndex >= 0) {
                        val existingItem = items[existingIndex]
                        items[existingIndex] = existingItem.copy(
                            password = secret,
                            androidPackages = if (
                                androidPackage.isNotEmpty() &&
                                androidPackage !in existingItem.androidPackages
                            ) {
                                existingItem.androidPackages + androidPackage
                            } else {
                                existingItem.androidPackages
                            },
                        )
                    } else {
                        // New entries go to the front with recordId 0. The title is the event
                        // title, or the username when that title is blank; when the title is null,
                        // it is the username, or the fixed default label when the username is
                        // blank too.
                        items.add(0, PasswordCredentialPayload(
                            recordId = 0L,
                            title = event.title?.ifBlank { username }
                                ?: username.ifBlank { "Brightmoor" },
                            username = username,
                            password = secret,
                            urls = websiteUrl.takeIf { it.isNotEmpty() }?.let(::listOf).orEmpty(),
                            androidPackages = androidPackage.takeIf { it.isNotEmpty() }?.let(::listOf).orEmpty(),
                        ))
                    }
                }
                "app_binding_added" -> {
                    // Binding matches recordId exactly, and a package already listed is not added
                    // twice.
                    val recordId = event.recordId ?: continue
                    val androidPackage = event.androidPackage?.lowercase()?.trim() ?: continue
                    val index = items.indexOfFirst { it.recordId == recordId }
                    if (index >= 0 && androidPackage !in items[index].androidPackages) {
                        items[index] = items[index].copy(
                            androidPackages = items[index].androidPackages + androidPackage,
                        )
                    }
                }
            }
        }
        return items
    }

    /**
     * An empty username matches any stored username; otherwise comparison is exact and
     * case-sensitive. The item must also list the package or have a URL equal to the given one, so
     * an event with neither package nor URL never matches and is added as a new entry.
     */
    private fun passwordMatches(
        item: PasswordCredentialPayload,
        username: String,
        websiteUrl: String,
        androidPackage: String,
    ): Boolean =
        (username.isEmpty() || item.username.contentEquals(username)) &&
            (
                (androidPackage.isNotEmpty() && androidPackage in item.androidPackages) ||
                    (websiteUrl.isNotEmpty() && item.urls.orEmpty().any { it.contentEquals(websiteUrl) })
                )

    companion object {
        private const val TAG = "LcPasskeyStore"
        private const val STORE_FILENAME = "lc_passkey_provider_v1.enc"
        private const val KEY_ALIAS = "lc_passkey_provider_wrap_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
        private const val IV_LENGTH_BYTES = 12
        // Lives in the companion, so every instance in the process serializes on the same monitor.
        private val storeLock = Any()

        // Maps standard base64 to the URL-safe alphabet and strips padding, so "ab+/cd==" and
        // "ab-_cd" compare equal.
        @JvmStatic
        fun normalizeCredentialId(value: String): String =
            value.trim().replace('+', '-').replace('/', '_').trim('=')
    }
}
