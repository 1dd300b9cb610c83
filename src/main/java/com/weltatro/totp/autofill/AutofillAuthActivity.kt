package com.weltatro.totp.autofill

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.service.autofill.Dataset
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.weltatro.totp.MainActivity
import com.weltatro.totp.R
import com.weltatro.totp.passkey.PasskeyProviderBridge
import com.weltatro.totp.passkey.PasskeyVaultSnapshot
import com.weltatro.totp.passkey.PasskeyVaultStore

class AutofillAuthActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The secure flag is set before super.onCreate so the window is never captured in
        // screenshots or shown in the recents preview, including while any dialog or prompt opened
        // later is on screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        super.onCreate(savedInstanceState)
        // Dataset, AutofillId and AutofillManager need API 26, so on older devices the request is
        // cancelled before the vault is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelAndFinish()
            return
        }

        val store = PasskeyVaultStore(applicationContext)
        val snapshot = store.readSnapshot()

        // A locked encrypted vault always shows the unlock dialog, whatever action was requested,
        // so neither the search nor the fill branch ever sees its contents.
        if (snapshot.isVaultLocked && snapshot.isVaultEncrypted) {
            showUnlockDialog()
            return
        }

        // A null or unknown action cancels the request, so the autofill framework gets
        // RESULT_CANCELED rather than no result at all.
        when (intent?.action) {
            ACTION_UNLOCK_VAULT -> showUnlockDialog()
            ACTION_SEARCH_CREDENTIALS -> handleSearchCredentials(store, snapshot)
            ACTION_FILL_CREDENTIAL -> handleFillCredential(store, snapshot)
            else -> cancelAndFinish()
        }
    }

    /**
     * Reads the request context from the intent, then shows the picker only after the owner passes
     * verification. A failed or cancelled check ends the request without listing any credentials.
     */
    private fun handleSearchCredentials(store: PasskeyVaultStore, snapshot: PasskeyVaultSnapshot) {
        // A missing package becomes an empty string, so the later ifBlank and isNotBlank checks
        // work without null handling.
        val callingPackage = intent.getStringExtra(EXTRA_CALLING_PACKAGE)?.trim().orEmpty()
        val isTrusted = intent.getBooleanExtra(EXTRA_IS_TRUSTED_BROWSER, false)
        val webDomain = intent.getStringExtra(EXTRA_WEB_DOMAIN)

        verifyOwner(
            title = "解锁 Harborleaf 凭据库",
            subtitle = webDomain ?: callingPackage.ifBlank { "选择要填充的账号密码" },
            onSuccess = { showSearchPickerDialog(store, snapshot, callingPackage, isTrusted, webDomain) },
            onError = { cancelSearchCredentials() },
        )
    }

    private fun showSearchPickerDialog(
        store: PasskeyVaultStore,
        snapshot: PasskeyVaultSnapshot,
        callingPackage: String,
        isTrusted: Boolean,
        webDomain: String?,
    ) {
        // The package and domain are resolved into one target, and only credentials that match it
        // become recommended IDs, which drive both the sort order and the picker's highlighting.
        val resolvedTarget = AutofillDomainResolver.resolveTarget(packageName = callingPackage, webDomain = webDomain, scheme = "https")
        val matches = AutofillDomainResolver.matchCredentials(resolvedTarget, snapshot.passwords)
        val recommendedIds = matches.map { it.credential.recordId }.toSet()

        // Sort passwords: recommended first, then favorites, then the rest alphabetically
        val sortedPasswords = snapshot.passwords.sortedWith(
            compareByDescending<PasswordCredentialPayload> { it.recordId in recommendedIds }
                .thenByDescending { it.isFavorite }
                .thenBy { it.title.lowercase() },
        )

        val displaySlot = webDomain ?: callingPackage.ifBlank { "选择要填充的凭据" }

        AutofillPickerSheet.attach(
            activity = this,
            passwords = sortedPasswords,
            recommendedIds = recommendedIds,
            displaySlot = displaySlot,
            callingPackage = callingPackage,
            isTrustedBrowser = isTrusted,
            onPasswordSelected = { password, bindToApp ->
                if (bindToApp && callingPackage.isNotBlank() && password.recordId > 0) {
                    store.recordNativeAppBinding(password.recordId, callingPackage)
                    PasskeyProviderBridge.Companion.notifyPendingEventsChanged()
                } else {
                    store.recordNativePasswordUsed(password.recordId)
                }
                completeWithCredential(password, snapshot.copyTotpOnFill)
            },
            onCancelled = { cancelSearchPicker() },
        )
    }

    private fun handleFillCredential(store: PasskeyVaultStore, snapshot: PasskeyVaultSnapshot) {
        // -1 is the default when the extra is missing, and find then returns null. The request is
        // cancelled before any prompt is shown.
        val recordId = intent.getLongExtra(EXTRA_RECORD_ID, -1L)
        val password = snapshot.passwords.find { it.recordId == recordId }

        if (password == null) {
            cancelAndFinish()
            return
        }

        // Joins title and username with a middle dot and drops blank parts. If both are blank, the
        // result is empty and the subtitle fallback below is used.
        val titleSlot = listOfNotNull(
            password.title.takeIf { it.isNotBlank() },
            password.username.takeIf { it.isNotBlank() },
        ).joinToString(" · ")

        verifyOwner(
            title = "验证身份以自动填充",
            subtitle = titleSlot.ifBlank { "Harborleaf" },
            onSuccess = { recordPasswordUseAndComplete(store, password, snapshot) },
            onError = { cancelFillCredential() },
        )
    }

    /**
     * The use is recorded only from the verification success callback, so a cancelled prompt
     * leaves the usage record unchanged.
     */
    private fun recordPasswordUseAndComplete(
        store: PasskeyVaultStore,
        password: PasswordCredentialPayload,
        snapshot: PasskeyVaultSnapshot,
    ) {
        store.recordNativePasswordUsed(password.recordId)
        completeWithCredential(password, snapshot.copyTotpOnFill)
    }

    /**
     * Fills the autofill IDs carried in the launching intent with this credential's values. The
     * finished Dataset goes back to the framework as the authentication result. Fields whose ID is
     * absent or whose value is empty are skipped.
     */
    private fun completeWithCredential(
        password: PasswordCredentialPayload,
        copyTotpOnFill: Boolean,
    ) {
        val usernameId = compatAutofillId(EXTRA_USERNAME_ID)
        val passwordId = compatAutofillId(EXTRA_PASSWORD_ID)
        val totpId = compatAutofillId(EXTRA_OTP_ID)
        val passwordIds = compatAutofillIdList(EXTRA_ALL_PASSWORD_IDS)

        val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, password.title.ifBlank { "Harborleaf" })
            setTextViewText(R.id.autofill_subtitle, password.username)
        }

        val builder = Dataset.Builder(presentation)
        // Dataset.Builder.build() rejects a dataset with no values, so this flag guards the cancel
        // path below instead of letting build() throw.
        var hasAnyField = false

        if (usernameId != null && !password.username.isNullOrBlank()) {
            builder.setValue(usernameId, AutofillValue.forText(password.username))
            hasAnyField = true
        }

        if (password.password.isNotEmpty()) {
            // When the full list of password IDs is present, it is used so that a second field,
            // such as a confirmation box, gets the same password. Otherwise the single ID is used,
            // and if both are missing nothing is set.
            val idsToFill = if (passwordIds.isNotEmpty()) passwordIds else listOfNotNull(passwordId)
            for (id in idsToFill) {
                builder.setValue(id, AutofillValue.forText(password.password))
                hasAnyField = true
            }
        }

        // A code is generated only when the record has a secret. The generator's result can still
        // be null or empty, which the following checks handle.
        val code = if (password.totpSecret.isNullOrBlank()) {
            null
        } else {
            AndroidTotpGenerator.generate(
                secret = password.totpSecret,
                algorithm = password.totpAlgorithm,
                digits = password.totpDigits,
                period = password.totpPeriod,
            )
        }

        if (totpId != null && !code.isNullOrEmpty()) {
            builder.setValue(totpId, AutofillValue.forText(code))
            hasAnyField = true
        }

        if (!hasAnyField) {
            cancelAndFinish()
            return
        }

        // The code is copied only when the setting is on, a code exists and the form has no OTP
        // field to take it directly.
        if (copyTotpOnFill && totpId == null && !code.isNullOrEmpty()) {
            copySensitiveTotpWithAutoClear(applicationContext, code)
        }

        val result = Intent().apply {
            putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, builder.build())
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Puts the code on the clipboard marked sensitive and schedules a clear after 30,000 ms (30
     * seconds). The clear is posted to the main looper, not tied to this activity, so it runs
     * after finish() as long as the process is alive.
     */
    private fun copySensitiveTotpWithAutoClear(context: Context, code: String) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        val clip = ClipData.newPlainText("Harborleaf 2FA", code)
        // ClipDescription.EXTRA_IS_SENSITIVE exists only from API 33. Older releases get the same
        // key written as a literal string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        } else {
            clip.description.extras = PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
        clipboard.setPrimaryClip(clip)
        Handler(Looper.getMainLooper()).postDelayed({ clearSensitiveClip(clipboard) }, 30_000L)
    }

    private fun clearSensitiveClip(clipboard: ClipboardManager) {
        // Failures while clearing are swallowed. Before API 28 there is no clearPrimaryClip, so
        // the clip is overwritten with an empty one instead.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip()
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }

    private fun showUnlockDialog() {
        // The dialog cannot be dismissed by back or an outside tap, so both buttons end the
        // request as cancelled. Opening the main screen is wrapped in runCatching so a launch
        // failure still reaches cancelAndFinish.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("保险库已锁定")
            .setMessage("请先打开 Harborleaf 解锁端到端加密保险库，再使用自动填充。")
            .setCancelable(false)
            .setPositiveButton("打开 Harborleaf") { _, _ ->
                runCatching {
                    val mainIntent = Intent(this, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    startActivity(mainIntent)
                }
                cancelAndFinish()
            }
            .setNegativeButton("取消") { _, _ ->
                cancelAndFinish()
            }
            .show()
    }

    private fun cancelSearchCredentials() {
        cancelAndFinish()
    }

    private fun cancelSearchPicker() {
        cancelAndFinish()
    }

    private fun cancelFillCredential() {
        cancelAndFinish()
    }

    /**
     * Every cancel path ends here, and the autofill framework reads RESULT_CANCELED as "no
     * dataset".
     */
    private fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Runs onSuccess or onError exactly once, from callbacks on the main executor. A biometric
     * that is rejected but retryable does not call either one, because onAuthenticationFailed is
     * not overridden. The prompt stays open until success or an error, and user cancellation
     * arrives as an error.
     */
    private fun verifyOwner(title: String, subtitle: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val biometricManager = BiometricManager.from(this)
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // Without a usable biometric or device credential the owner cannot be verified, so nothing is filled.
        if (biometricManager.canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            onError()
            return
        }

        val biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
        })

        // No negative button is set because DEVICE_CREDENTIAL is among the allowed authenticators,
        // and the biometric library rejects that combination.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(authenticators)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Uses the typed getParcelableExtra on API 33 and later, and the deprecated form otherwise. It
     * returns null when the intent or the extra is absent.
     */
    private fun compatAutofillId(key: String): AutofillId? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(key, AutofillId::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(key)
        }
    }

    /**
     * A missing list becomes empty, so the fill logic above falls back to the single password ID.
     */
    private fun compatAutofillIdList(key: String): List<AutofillId> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableArrayListExtra(key, AutofillId::class.java) ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableArrayListExtra<AutofillId>(key) ?: emptyList()
        }
    }

    /**
     * The action strings pick the branch in onCreate. The extra keys have to match the ones used
     * when the launching intent is built, or lookups return their defaults.
     */
    companion object {
        const val ACTION_UNLOCK_VAULT = "com.weltatro.totp.AUTOFILL_UNLOCK"
        const val ACTION_SEARCH_CREDENTIALS = "com.weltatro.totp.AUTOFILL_SEARCH"
        const val ACTION_FILL_CREDENTIAL = "com.weltatro.totp.AUTOFILL_FILL"

        const val EXTRA_RECORD_ID = "autofill_record_id"
        const val EXTRA_USERNAME_ID = "autofill_username_id"
        const val EXTRA_PASSWORD_ID = "autofill_password_id"
        const val EXTRA_OTP_ID = "autofill_otp_id"
        const val EXTRA_ALL_PASSWORD_IDS = "autofill_all_password_ids"
        const val EXTRA_CALLING_PACKAGE = "autofill_calling_package"
        const val EXTRA_IS_TRUSTED_BROWSER = "autofill_is_trusted_browser"
        const val EXTRA_WEB_DOMAIN = "autofill_web_domain"
    }
}
