/*
 * Answers Credential Manager provider callbacks for passkeys and passwords by reading a fresh
 * vault snapshot on every request. Each offered entry carries a PendingIntent into
 * PasskeyProviderActivity, and the action string on that intent selects the flow. Create requests
 * get a single save entry whose text reflects the lock, login and offline state. Get requests get
 * either an unlock action, when the vault is locked, or one entry per matching passkey and
 * password. Passkeys are matched through the store using the rpId, the allowCredentials ids and
 * the caller's https host, while password matching is handed to CredentialManagerPasswordHelper.
 */
package com.weltatro.totp.passkey

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Log
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.AuthenticationAction
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import java.net.URI
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

class LcCredentialProviderService : CredentialProviderService() {

    companion object {
        private const val TAG = "LcPasskeyService"
        /**
         * The counter starts at 2000 and is incremented before use, so the first code is 2001. It
         * lives in the companion, so it is shared by every service instance in the process, and
         * AtomicInteger keeps concurrent callbacks from drawing the same code.
         */
        private val requestCodeCounter = AtomicInteger(2000)

        private fun nextRequestCode(): Int {
            return requestCodeCounter.incrementAndGet()
        }
    }

    private fun buildPendingIntent(
        action: String,
        configure: (Intent.() -> Unit)? = null
    ): PendingIntent {
        val intent = Intent(this, PasskeyProviderActivity::class.java).apply {
            this.action = action
            configure?.invoke(this)
        }
        // The system treats PendingIntents that differ only in extras as the same one. A fresh
        // request code per call keeps FLAG_UPDATE_CURRENT from overwriting one entry's
        // credential_id or record_id with another's. FLAG_MUTABLE lets the system add data to the
        // intent when it sends it.
        return PendingIntent.getActivity(
            this,
            nextRequestCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    private fun resolveAccountLabel(snapshot: PasskeyVaultSnapshot): String {
        // The first true branch wins: a non-blank stored label comes first, then the authenticated
        // label, then the offline label. A snapshot that is both authenticated and offline
        // therefore gets the signed-in label.
        return when {
            !snapshot.accountLabel.isNullOrBlank() -> snapshot.accountLabel
            snapshot.isAuthenticated -> "Maplebrook Vault"
            snapshot.isOfflineMode -> "Maplebrook (离线本地模式)"
            else -> "Maplebrook TOTP"
        }
    }

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<
            BeginCreateCredentialResponse,
            CreateCredentialException
            >
    ) {
        // A request already cancelled on arrival is answered with an error rather than an empty
        // response.
        if (cancellationSignal.isCanceled) {
            callback.onError(
                CreateCredentialUnknownException("Cancelled")
            )
            return
        }

        // The snapshot is read on each request with no caching, so lock and login changes take
        // effect on the next call.
        val store = PasskeyVaultStore(this)
        val snapshot = store.readSnapshot()
        val accountLabel = resolveAccountLabel(snapshot)

        if (request is BeginCreatePublicKeyCredentialRequest) {
            Log.i(
                TAG,
                "onBeginCreatePasskey " +
                    "passkeys=${snapshot.passkeys.size} " +
                    "auth=${snapshot.isAuthenticated} " +
                    "offline=${snapshot.isOfflineMode} " +
                    "locked=${snapshot.isVaultLocked}"
            )
            // Order matters here: the locked check comes first, so a locked vault shows the unlock
            // text even when signed in. The final branch covers authenticated users, whether
            // offline or not.
            val description = when {
                snapshot.isVaultLocked ->
                    "保险库已锁定，点击解锁并保存通行密钥"
                !snapshot.isAuthenticated && !snapshot.isOfflineMode ->
                    "请先登录账号以云端加密同步通行密钥"
                !snapshot.isAuthenticated && snapshot.isOfflineMode ->
                    "离线模式：仅本机加密保存（注意本地风险）"
                else -> "端到端加密同步通行密钥"
            }

            val entry = CreateEntry.Builder(
                accountLabel,
                buildPendingIntent("com.weltatro.totp.ACTION_CREATE_PASSKEY")
            )
                .setDescription(description)
                .setPublicKeyCredentialCount(snapshot.passkeys.size)
                .build()

            // Exactly one save entry is offered in every state, including locked, so this provider
            // can always be chosen for saving a passkey.
            callback.onResult(
                BeginCreateCredentialResponse.Builder()
                    .addCreateEntry(entry)
                    .build()
            )
            return
        }

        if (request is BeginCreatePasswordCredentialRequest) {
            // Only non-empty passwords are counted, matching the filter in
            // matchPasswordsForOption, so the count shown agrees with what the get path can offer.
            val passwordCount = snapshot.passwords.count { it.password.isNotEmpty() }
            Log.i(
                TAG,
                "onBeginCreatePassword " +
                    "passwords=$passwordCount " +
                    "auth=${snapshot.isAuthenticated} " +
                    "offline=${snapshot.isOfflineMode} " +
                    "locked=${snapshot.isVaultLocked}"
            )
            val description = when {
                snapshot.isVaultLocked ->
                    "保险库已锁定，点击解锁并保存密码"
                snapshot.isAuthenticated ->
                    "保存账号密码至 Maplebrook 云端加密保管库"
                else ->
                    "保存账号密码至 Maplebrook 本地保险库"
            }

            val entry = CreateEntry.Builder(
                accountLabel,
                buildPendingIntent("com.weltatro.totp.ACTION_CREATE_PASSWORD")
            )
                .setDescription(description)
                .setPasswordCredentialCount(passwordCount)
                .build()

            callback.onResult(
                BeginCreateCredentialResponse.Builder()
                    .addCreateEntry(entry)
                    .build()
            )
            return
        }

        // Any other create type gets an empty response instead of an error, so this provider
        // simply offers nothing for it.
        callback.onResult(BeginCreateCredentialResponse.Builder().build())
    }

    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<
            BeginGetCredentialResponse,
            GetCredentialException
            >
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onError(
                GetCredentialUnknownException("Cancelled")
            )
            return
        }

        val store = PasskeyVaultStore(this)
        val snapshot = store.readSnapshot()
        val responseBuilder = BeginGetCredentialResponse.Builder()
        val passkeyOptions = request.beginGetCredentialOptions
            .filterIsInstance<BeginGetPublicKeyCredentialOption>()
        val passwordOptions = request.beginGetCredentialOptions
            .filterIsInstance<BeginGetPasswordOption>()

        // When no option is of a supported type, the response is empty even if the vault is
        // locked, so unrelated requests never show an unlock prompt.
        if (passkeyOptions.isEmpty() && passwordOptions.isEmpty()) {
            callback.onResult(responseBuilder.build())
            return
        }

        // A locked vault returns only the unlock action and no entries, since nothing can be
        // matched without the vault.
        if (snapshot.isVaultLocked) {
            responseBuilder.addAuthenticationAction(
                AuthenticationAction(
                    "解锁 Maplebrook 保险库",
                    buildPendingIntent("com.weltatro.totp.ACTION_UNLOCK_VAULT")
                )
            )
            callback.onResult(responseBuilder.build())
            return
        }

        val rawOrigin = request.callingAppInfo?.let {
            OriginResolver.resolveOrigin(it)
        }
        val httpsHost = rawOrigin
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?.let { originStr ->
                try {
                    val host = URI(originStr).host
                    host?.trim()?.lowercase()?.trim('.')
                } catch (e: Throwable) {
                    null
                }
            }

        var addedCount = 0

        passkeyOptions.forEach { option ->
            val optionObj = try {
                // Malformed requestJson skips only this option, and the remaining options are
                // still processed.
                org.json.JSONObject(option.requestJson)
            } catch (e: Throwable) {
                Log.w(TAG, "Malformed get requestJson: ${e.message}")
                return@forEach
            }
            val requestDomain = optionObj.optString("rpId", "").trim()

            // A lookup needs either an rpId in the request or an https caller host. With neither,
            // this option adds no entries.
            if (requestDomain.isNotEmpty() || (httpsHost != null && httpsHost.isNotEmpty())) {
                val allowCredentialIds = mutableSetOf<String>()
                // Ids are kept as the raw strings given and blank ones are skipped. A missing
                // array leaves the set empty.
                val allowArray = optionObj.optJSONArray("allowCredentials")
                if (allowArray != null) {
                    for (i in 0 until allowArray.length()) {
                        val item = allowArray.optJSONObject(i)
                        val id = item?.optString("id", "")?.trim() ?: ""
                        if (id.isNotEmpty()) {
                            allowCredentialIds.add(id)
                        }
                    }
                }

                store.findMatches(requestDomain, allowCredentialIds, httpsHost)
                    .forEach { payload ->
                        val pendingIntent = buildPendingIntent(
                            "com.weltatro.totp.ACTION_GET_PASSKEY"
                        ) {
                            putExtra("credential_id", payload.credentialId)
                        }
                        // The entry label falls back from userName to userDisplayName to rpId,
                        // taking the first one that is not blank.
                        var displayLabel = payload.userName
                        if (displayLabel.isNullOrBlank()) {
                            displayLabel = payload.userDisplayName
                        }
                        if (displayLabel.isNullOrBlank()) {
                            displayLabel = payload.rpId
                        }

                        val builder = PublicKeyCredentialEntry.Builder(
                            this,
                            displayLabel,
                            pendingIntent,
                            option
                        )

                        val displayName = payload.userDisplayName
                        // The display name is set only when it adds something beyond the label. If
                        // the label already fell back to the display name, it is not repeated.
                        if (!displayName.isNullOrBlank() && displayName != displayLabel) {
                            builder.setDisplayName(displayName)
                        }

                        val lastUsedAt = payload.lastUsedAt
                        if (lastUsedAt != null) {
                            // Instant.parse accepts only an ISO-8601 instant. Any other text
                            // leaves the entry without a last-used time rather than dropping the
                            // entry.
                            try {
                                builder.setLastUsedTime(Instant.parse(lastUsedAt))
                            } catch (e: Throwable) {
                                // ignore malformed date formats
                            }
                        }

                        responseBuilder.addCredentialEntry(builder.build())
                        addedCount++
                    }
            }
        }

        if (passwordOptions.isNotEmpty()) {
            // The caller target is resolved once and reused for every password option, so the same
            // record can appear once per option.
            val target = CredentialManagerPasswordHelper.resolveCallerTarget(request.callingAppInfo)
            passwordOptions.forEach { option ->
                val matched = CredentialManagerPasswordHelper.matchPasswordsForOption(
                    target = target,
                    credentials = snapshot.passwords,
                    allowedUserIds = option.allowedUserIds
                )
                matched.forEach { payload ->
                    val pendingIntent = buildPendingIntent(
                        "com.weltatro.totp.ACTION_GET_PASSWORD"
                    ) {
                        putExtra("record_id", payload.recordId)
                    }

                    // A blank username falls back to the entry title for the label.
                    val usernameLabel = payload.username
                        .ifBlank { payload.title }
                    val builder = PasswordCredentialEntry.Builder(
                        this,
                        usernameLabel,
                        pendingIntent,
                        option
                    )
                    val displayTitle = payload.title.ifBlank { "Maplebrook" }
                    builder.setDisplayName(displayTitle)
                    // With auto-select disabled, the system never fills a password without showing
                    // it, even when it is the only entry.
                    builder.setAutoSelectAllowed(false)
                    responseBuilder.addCredentialEntry(builder.build())
                    addedCount++
                }
            }
        }

        // addedCount only feeds this log line and does not affect the response.
        Log.i(TAG, "onBeginGet returning entries=$addedCount")
        callback.onResult(responseBuilder.build())
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>
    ) {
        // The clear-state request is acknowledged as successful without touching the vault store.
        callback.onResult(null)
    }
}
