/*
 * Supplies the password side of the credential provider: it turns a calling app into an
 * AutofillTarget, picks stored password entries for that target, and copies a TOTP code to the
 * clipboard after a fill. The service calls resolveCallerTarget once per get request and passes
 * the result to matchPasswordsForOption for each password option. copyTotpIfEnabled stands apart
 * and reads its switch from the vault snapshot. The object keeps no state of its own; the only
 * lingering effect is the delayed clipboard clear posted to the main looper.
 */
package com.weltatro.totp.passkey

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.credentials.provider.CallingAppInfo
import com.weltatro.totp.autofill.AndroidTotpGenerator
import com.weltatro.totp.autofill.AutofillDomainResolver
import com.weltatro.totp.autofill.AutofillTarget
import com.weltatro.totp.autofill.PasswordCredentialPayload
import java.net.URI

/**
 * 凭据管理器密码辅助方法，供 [LcCredentialProviderService] 使用：
 * - [matchPasswordsForOption]：过滤空密码 → 域名匹配规则 → allow-list 过滤
 * - [copyTotpIfEnabled]：按设置将 TOTP 写入剪贴板并定时清除
 * - [resolveCallerTarget]：从 [CallingAppInfo] 构建 [AutofillTarget]
 */
object CredentialManagerPasswordHelper {

    /** TOTP 剪贴板 30s 自动清除 */
    private const val TOTP_CLEAR_DELAY_MS = 30_000L

    /**
     * 从 [CallingAppInfo] 解析调用方 [AutofillTarget]。
     *
     * packageName 为空时返回 null。
     */
    fun resolveCallerTarget(callingAppInfo: CallingAppInfo?): AutofillTarget? {
        val info = callingAppInfo ?: return null
        // The package name is trimmed and lowercased so later matching sees one form. A blank name
        // yields no target, which makes matchPasswordsForOption return an empty list.
        val pkg = info.packageName?.trim().orEmpty().lowercase()
        if (pkg.isEmpty()) return null
        val originRaw = OriginResolver.resolveOrigin(info)
        if (originRaw != null &&
            (originRaw.startsWith("https://", ignoreCase = true) ||
                originRaw.startsWith("http://", ignoreCase = true))
        ) {
            try {
                val uri = URI(originRaw.trim())
                val scheme = uri.scheme?.lowercase()
                val host = AutofillDomainResolver
                    .normalizeHost(uri.host ?: "")
                // Both the bare and the bracketed IPv6 loopback spellings are compared, so either
                // form counts as loopback.
                val isLoopback = host == "localhost" ||
                    host == "127.0.0.1" ||
                    host == "::1" ||
                    host == "[::1]"
                return AutofillTarget(
                    callingPackage = pkg,
                    isTrustedBrowser = true,
                    webDomain = host.ifEmpty { null },
                    webScheme = scheme,
                    isInsecureHttp = scheme == "http" && !isLoopback
                )
            } catch (e: Throwable) {
                // If the origin fails to parse, the web data is dropped and the target is resolved
                // by package only, the same result as the no-origin path.
                return AutofillDomainResolver.resolveTarget(
                    packageName = pkg,
                    originOrUrl = null,
                    rpId = null
                )
            }
        }
        return AutofillDomainResolver.resolveTarget(
            packageName = pkg,
            originOrUrl = null,
            rpId = null
        )
    }

    /**
     * 从密码库中匹配命中条目，应用 allow-list 过滤（若指定）。
     *
     * @param target 调用方域名/包名，来自 [resolveCallerTarget]
     * @param credentials 密码库全量
     * @param allowedUserIds `GetPasswordOption.allowedUserIds`，空表示无过滤
     * @return 命中条目
     */
    fun matchPasswordsForOption(
        target: AutofillTarget?,
        credentials: List<PasswordCredentialPayload>,
        allowedUserIds: Set<String> = emptySet()
    ): List<PasswordCredentialPayload> {
        if (target == null) return emptyList()
        // Entries with an empty password are removed before domain matching, so they never become
        // candidates. The create path counts passwords with the same filter.
        val filtered = credentials.filter { it.password.isNotEmpty() }
        val matches = AutofillDomainResolver.matchCredentials(target, filtered)
            .map { it.credential }
        // Both sides are trimmed and lowercased, so the allow-list comparison ignores case and
        // surrounding spaces. An allowed " Alice " matches the username "alice ", while a set
        // holding only other names drops every match.
        if (allowedUserIds.isEmpty()) return matches
        val normalizedAllow = allowedUserIds.map { it.trim().lowercase() }.toSet()
        return matches.filter { it.username.trim().lowercase() in normalizedAllow }
    }

    /**
     * 若 `copyTotpOnFill == true`，生成 TOTP 并写入系统剪贴板（30s 后自动清除）。
     *
     * Android 13 及以上将剪贴板内容标记为敏感。
     */
    fun copyTotpIfEnabled(
        context: Context,
        snapshot: PasskeyVaultSnapshot,
        credential: PasswordCredentialPayload
    ) {
        // Each guard returns silently: the setting is off, there is no TOTP secret, the generator
        // returns null, or no clipboard service is available.
        if (!snapshot.copyTotpOnFill) return
        val secret = credential.totpSecret
        if (secret.isEmpty()) return

        val code = AndroidTotpGenerator.generate(
            secret = secret,
            algorithm = credential.totpAlgorithm,
            digits = credential.totpDigits,
            period = credential.totpPeriod
        ) ?: return

        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText("Maplebrook 2FA", code)
        // EXTRA_IS_SENSITIVE exists only from API 33, so older versions get a plain clip without
        // the extras bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = android.os.PersistableBundle().apply {
                putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        cm.setPrimaryClip(clip)

        // The clear is posted to the main looper, so it runs on the main thread whichever thread
        // called this method, 30 s after the copy.
        Handler(Looper.getMainLooper()).postDelayed(
            { clearClipboard(cm) },
            TOTP_CLEAR_DELAY_MS
        )
    }

    private fun clearClipboard(cm: ClipboardManager) {
        // Any failure while clearing is swallowed by runCatching. Before API 28 there is no
        // clearPrimaryClip, so an empty text clip overwrites the code instead.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip()
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }
}
