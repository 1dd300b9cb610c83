/*
 * Walks an Android autofill AssistStructure, records every text-type view as an
 * AutofillNodeSnapshot, and works out which nodes are the username, password, new-password and
 * one-time-code fields. parseStructure visits each window's view tree depth-first. It passes the
 * nearest web domain and scheme down to child nodes and gives each text node a key ("n_0", "n_1",
 * …) that maps back to its AutofillId. parseSnapshots then runs classifyNode over the enabled,
 * visible snapshots in that same order and keeps the first match of each kind, unless a focused
 * node takes its place. If no username field is found, the last unclassified text field before the
 * password becomes the username. Ignored packages and forms with nothing to fill give null.
 */
package com.weltatro.totp.autofill

import android.app.assist.AssistStructure
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * Holds only immutable sets and regexes, so each call works on its own locals and calls do not
 * affect one another.
 */
internal object AutofillStructureParser {
    /**
     * Matched in isIgnoredPackage against the trimmed, lowercased package name by exact equality,
     * not by prefix. Every entry is lowercase so that comparison can succeed.
     */
    private val IGNORED_PACKAGES = setOf(
        "com.weltatro.totp", "android", "com.android.systemui", "com.android.settings",
        "com.android.settings.intelligence", "com.android.packageinstaller",
        "com.google.android.packageinstaller", "com.android.permissioncontroller",
        "com.google.android.permissioncontroller", "com.android.certinstaller",
        "com.android.keychain", "com.android.vpndialogs", "com.android.launcher",
        "com.android.launcher3", "com.google.android.apps.nexuslauncher", "com.miui.home",
        "com.miui.securitycenter", "com.miui.securitycore", "com.miui.securityadd",
        "com.miui.packageinstaller", "com.miui.guardprovider", "com.miui.aod",
        "com.xiaomi.misettings", "com.miui.passwords", "com.huawei.android.launcher",
        "com.huawei.systemmanager", "com.hihonor.android.launcher", "com.hihonor.systemmanager",
        "com.coloros.safecenter", "com.oplus.safecenter", "com.oppo.launcher",
        "com.bbk.launcher2", "com.iqoo.secure", "com.vivo.permissionmanager",
        "com.samsung.android.lool", "com.sec.android.app.launcher", "com.baidu.input_mi",
        "com.sohu.inputmethod.sogou.xiaomi", "com.iflytek.inputmethod.miui",
        "com.google.android.inputmethod.latin", "com.tencent.wetype",
    )

    /**
     * Checked only after the explicit hint, autocomplete, HTML type and input-type rules in
     * classifyNode. A field named "search" with type=password is still a password, and an email
     * address is not taken for a postal one.
     */
    private val NEGATIVE_KEYWORDS = Regex(
        "search|query|filter|chat|message|comment|reply|(?<!mail[-_ ]?)address|city|zip|postal|搜索|查找|筛选|留言|评论|(?<!邮箱|邮件)地址|聊天",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Plain case-insensitive substring match, so "userPwdInput" matches on "pwd". It is tried
     * after the negative and OTP keyword checks in classifyNode.
     */
    private val PASSWORD_KEYWORDS = Regex(
        "password|passwd|pwd|passcode|secret|密码|口令",
        RegexOption.IGNORE_CASE,
    )
    /**
     * ".?" allows one optional separator, so "new_password", "newPassword" and "confirm-pass" all
     * match. "register" and "signup" match anywhere in the text, so a password field whose id
     * contains "register" becomes NEW_PASSWORD.
     */
    private val NEW_PASSWORD_KEYWORDS = Regex(
        "new.?pass|confirm.?pass|repeat.?pass|retype|register|signup|新密码|确认密码|设置密码",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A match alone is not enough. classifyNode also requires maxLength 6 or 8, or a number-class
     * input type, before it returns OTP.
     */
    private val OTP_KEYWORDS = Regex(
        "one[-_ ]?time|totp|2fa|otp|auth_?code|two_?factor|验证码|动态码|口令码",
        RegexOption.IGNORE_CASE,
    )
    /**
     * This set is very broad ("tel", "mail", "user"), which is why it is checked last. For
     * example, "user_password" is caught by PASSWORD_KEYWORDS first.
     */
    private val USERNAME_KEYWORDS = Regex(
        "user|username|login|email|mail|account|phone|mobile|tel|uid|uname|identifier|账号|用户名|手机|邮箱",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The returned map covers every text-type node that has an AutofillId, not only the classified
     * ones, so callers can turn any form node key back into an AutofillId.
     */
    fun parseStructure(structure: AssistStructure): Pair<ParsedAutofillForm, HashMap<String, AutofillId>>? {
        // A missing activityComponent becomes "", and isIgnoredPackage treats an empty name as
        // ignored, so such structures return null.
        val packageName = structure.activityComponent?.packageName.orEmpty().trim()
        if (isIgnoredPackage(packageName)) return null

        val snapshots = mutableListOf<AutofillNodeSnapshot>()
        val nodeMap = hashMapOf<String, AutofillId>()
        // The nested visit shares this counter across all windows. Keys therefore follow
        // depth-first pre-order and line up with the order of the snapshots list, which
        // parseSnapshots compares by index.
        var nodeCounter = 0
        // Holds the first effective domain met in traversal order, whether or not that node is a
        // text field. The scheme is captured from the same node.
        var detectedWebDomain: String? = null
        var detectedWebScheme: String? = null

        fun visit(
            node: AssistStructure.ViewNode,
            inheritedWebDomain: String?,
            inheritedWebScheme: String?,
        ) {
            val nodeWebDomain = node.webDomain?.trim()?.takeIf { it.isNotEmpty() }
            // webScheme is only available from API 28. On older versions every scheme stays null.
            val nodeWebScheme = if (Build.VERSION.SDK_INT >= 28) {
                node.webScheme?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            // A node's own value overrides the inherited one. Example: root with no domain, then a
            // WebView reporting "example.com", then an input reporting none; the input gets
            // "example.com".
            val effectiveWebDomain = nodeWebDomain ?: inheritedWebDomain
            val effectiveWebScheme = nodeWebScheme ?: inheritedWebScheme
            if (detectedWebDomain == null && effectiveWebDomain != null) {
                detectedWebDomain = effectiveWebDomain
                detectedWebScheme = effectiveWebScheme
            }

            // Non-text or id-less nodes produce no snapshot but are still descended into by the
            // loop below.
            node.autofillId?.let { autofillId ->
                if (node.autofillType == View.AUTOFILL_TYPE_TEXT) {
                    val key = "n_${nodeCounter++}"
                    nodeMap[key] = autofillId
                    val html = node.htmlInfo
                    val htmlAttrs = html?.attributes
                    // htmlAttr returns "" for a missing attribute, so maxLength is -1 when
                    // "maxlength" is absent or not an integer. textValue is "" unless the autofill
                    // value is text. INVISIBLE and GONE both count as not visible.
                    snapshots += AutofillNodeSnapshot(
                        nodeKey = key,
                        autofillHints = node.autofillHints?.toList().orEmpty(),
                        inputType = node.inputType,
                        htmlTag = html?.tag.orEmpty(),
                        htmlType = htmlAttr(htmlAttrs, "type"),
                        htmlAutocomplete = htmlAttr(htmlAttrs, "autocomplete"),
                        htmlName = htmlAttr(htmlAttrs, "name"),
                        htmlId = htmlAttr(htmlAttrs, "id"),
                        idEntry = node.idEntry.orEmpty(),
                        hint = node.hint.orEmpty(),
                        contentDescription = node.contentDescription?.toString().orEmpty(),
                        webDomain = effectiveWebDomain,
                        webScheme = effectiveWebScheme,
                        textValue = node.autofillValue?.takeIf { it.isText }?.textValue?.toString().orEmpty(),
                        isFocused = node.isFocused,
                        isVisible = node.visibility == View.VISIBLE,
                        isEnabled = node.isEnabled,
                        maxLength = htmlAttr(htmlAttrs, "maxlength").toIntOrNull() ?: -1,
                    )
                }
            }

            // Children inherit this node's effective origin, so the domain flows down to every
            // descendant that doesn't report its own.
            for (index in 0 until node.childCount) {
                visit(
                    node = node.getChildAt(index),
                    inheritedWebDomain = effectiveWebDomain,
                    inheritedWebScheme = effectiveWebScheme,
                )
            }
        }

        for (windowIndex in 0 until structure.windowNodeCount) {
            // Windows without a root view are skipped. The rest are visited in index order, which
            // sets the order of the snapshots.
            val node = structure.getWindowNodeAt(windowIndex).rootViewNode ?: continue
            visit(
                node = node,
                inheritedWebDomain = null,
                inheritedWebScheme = null,
            )
        }

        // parseSnapshots repeats the ignored-package check. It also returns null when no text
        // nodes were found or nothing is fillable.
        val baseForm = parseSnapshots(
            packageName = packageName,
            snapshots = snapshots,
        ) ?: return null
        // Fall back to the first web origin seen anywhere in the structure.
        val fallbackWebDomain = detectedWebDomain
        // Snapshots already inherit their ancestors' domain, so baseForm only lacks one when every
        // domain in the structure sits on nodes with no text-field descendants. An existing
        // baseForm scheme is kept; otherwise the detected one is used.
        val form = if (baseForm.webDomain.isNullOrBlank() && fallbackWebDomain != null) {
            baseForm.copy(
                webDomain = fallbackWebDomain,
                webScheme = baseForm.webScheme ?: detectedWebScheme,
            )
        } else {
            baseForm
        }
        return Pair(form, nodeMap)
    }

    /**
     * The class is checked before the variation because variation values are read per class.
     * TEXT|PASSWORD, TEXT|VISIBLE_PASSWORD, TEXT|WEB_PASSWORD and NUMBER|PASSWORD return true;
     * everything else returns false.
     */
    private fun isPasswordInputType(inputType: Int): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val cls = inputType and InputType.TYPE_MASK_CLASS
        return when (cls) {
            InputType.TYPE_CLASS_TEXT ->
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER ->
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /**
     * Only consulted for the node that becomes the primary password, to set isNumericPassword.
     */
    private fun isNumericPasswordInputType(inputType: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER &&
            (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NUMBER_VARIATION_PASSWORD

    private fun isNumericInputType(inputType: Int): Boolean =
        (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER

    /**
     * Any phone-class type counts, whatever its variation. Text class counts only with an email
     * variation.
     */
    private fun isEmailOrPhoneInputType(inputType: Int): Boolean {
        val cls = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (cls) {
            InputType.TYPE_CLASS_PHONE -> true
            InputType.TYPE_CLASS_TEXT ->
                variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            else -> false
        }
    }

    /**
     * An inputType of 0 (no type set) counts as editable, as do the text and phone classes.
     * Number-class fields are excluded, so they can never become the username fallback. An empty
     * htmlType passes the exclusion list.
     */
    private fun isGenericEditableText(snapshot: AutofillNodeSnapshot): Boolean {
        val loweredType = snapshot.htmlType.lowercase()
        if (loweredType in setOf("hidden", "checkbox", "radio", "submit", "button", "search")) {
            return false
        }
        val cls = snapshot.inputType and InputType.TYPE_MASK_CLASS
        return snapshot.inputType == 0 || cls == InputType.TYPE_CLASS_TEXT || cls == InputType.TYPE_CLASS_PHONE
    }

    private fun isNegativeField(snapshot: AutofillNodeSnapshot): Boolean {
        // type=search is negative on its own. Otherwise the keyword test covers id, hint, content
        // description and the HTML name and id.
        if (snapshot.htmlType.equals("search", ignoreCase = true)) return true
        val combined = "${snapshot.idEntry} ${snapshot.hint} ${snapshot.contentDescription} ${snapshot.htmlName} ${snapshot.htmlId}"
        return NEGATIVE_KEYWORDS.containsMatchIn(combined)
    }

    /**
     * Called only once a field is already known to be a password, and only chooses new versus
     * current. Unlike the other keyword checks, contentDescription is left out here.
     */
    private fun passwordKind(snapshot: AutofillNodeSnapshot): AutofillFieldKind {
        val combined = "${snapshot.idEntry} ${snapshot.hint} ${snapshot.htmlName} ${snapshot.htmlId}"
        return if (NEW_PASSWORD_KEYWORDS.containsMatchIn(combined)) {
            AutofillFieldKind.NEW_PASSWORD
        } else {
            AutofillFieldKind.PASSWORD
        }
    }

    fun isIgnoredPackage(packageName: String): Boolean {
        val normalized = packageName.trim().lowercase()
        // Trimming and lowercasing first means " Android " is ignored just like "android".
        return normalized.isEmpty() || normalized in IGNORED_PACKAGES
    }

    /**
     * The attribute name is matched case-insensitively and the first match wins if it appears
     * twice. The value is returned as is, and a null list or missing key gives "".
     */
    private fun htmlAttr(pairs: List<android.util.Pair<String, String>>?, key: String): String {
        return pairs?.firstOrNull { it.first.equals(key, ignoreCase = true) }?.second ?: ""
    }

    /**
     * Rules run in a fixed order and the first match wins. Explicit hints, autocomplete, HTML type
     * and input type come first, then the negative filter, then keyword guesses. Example: a
     * "password" hint with id "new_password" goes to passwordKind and gives NEW_PASSWORD.
     */
    internal fun classifyNode(snapshot: AutofillNodeSnapshot): AutofillFieldKind? {
        // Hints are lowercased, so "newPassword" and "NEWPASSWORD" both match "newpassword".
        val hints = snapshot.autofillHints.map { it.trim().lowercase() }
        if (hints.isNotEmpty()) {
            if ("newpassword" in hints || "new-password" in hints) return AutofillFieldKind.NEW_PASSWORD
        }
        if (snapshot.htmlAutocomplete.equals("new-password", ignoreCase = true)) return AutofillFieldKind.NEW_PASSWORD

        if ("password" in hints || snapshot.htmlType.equals("password", ignoreCase = true)) {
            return passwordKind(snapshot)
        }
        // Checked after the password rule, so a node hinted both "password" and "smsotpcode" is
        // treated as a password.
        if (hints.any { it == "smsotpcode" || it == "emailotpcode" || it == "2faappotpcode" }) {
            return AutofillFieldKind.OTP
        }
        if (snapshot.htmlAutocomplete.equals("one-time-code", ignoreCase = true)) return AutofillFieldKind.OTP
        if (hints.any {
                it == "username" || it == "emailaddress" || it == "phonenumber" ||
                    it == "personname" || it == "newusername"
            }
        ) {
            return AutofillFieldKind.USERNAME
        }
        if (snapshot.htmlAutocomplete.equals("username", ignoreCase = true) ||
            snapshot.htmlAutocomplete.equals("email", ignoreCase = true) ||
            snapshot.htmlType.equals("email", ignoreCase = true)
        ) {
            return AutofillFieldKind.USERNAME
        }
        // Comes after the HTML email checks, so a type=email node stays USERNAME even if its input
        // type is a password type.
        if (isPasswordInputType(snapshot.inputType)) {
            return passwordKind(snapshot)
        }
        if (isNegativeField(snapshot)) return null

        val combined = "${snapshot.idEntry} ${snapshot.hint} ${snapshot.contentDescription} ${snapshot.htmlName} ${snapshot.htmlId}"
        // Example: id "otp_input" with maxlength "6" gives OTP. The same id with maxlength 4 and a
        // text-class type falls through to the password and username checks.
        if (OTP_KEYWORDS.containsMatchIn(combined) &&
            (snapshot.maxLength == 6 || snapshot.maxLength == 8 || isNumericInputType(snapshot.inputType))
        ) {
            return AutofillFieldKind.OTP
        }
        // Unlike passwordKind, the new-password test here also searches contentDescription.
        if (PASSWORD_KEYWORDS.containsMatchIn(combined)) {
            return if (NEW_PASSWORD_KEYWORDS.containsMatchIn(combined)) {
                AutofillFieldKind.NEW_PASSWORD
            } else {
                AutofillFieldKind.PASSWORD
            }
        }
        // Input type is only consulted here, after the negative filter, so a phone-class field
        // hinted "search" gives null.
        if (isEmailOrPhoneInputType(snapshot.inputType) || USERNAME_KEYWORDS.containsMatchIn(combined)) {
            return AutofillFieldKind.USERNAME
        }
        return null
    }

    /**
     * The list order matters. First-seen nodes are the defaults, and the username fallback
     * compares positions within this list.
     */
    fun parseSnapshots(
        packageName: String,
        snapshots: List<AutofillNodeSnapshot>,
    ): ParsedAutofillForm? {
        if (isIgnoredPackage(packageName)) return null
        if (snapshots.isEmpty()) return null

        // Collects every password and new-password key in order, including those that are not the
        // primary one.
        val passwordCandidateKeys = mutableListOf<String>()
        val genericCandidates = mutableListOf<Pair<Int, AutofillNodeSnapshot>>()
        var usernameNodeKey: String? = null
        var primaryPasswordNodeKey: String? = null
        var otpNodeKey: String? = null
        var usernameValue = ""
        var passwordValue = ""
        var webDomain: String? = null
        var webScheme: String? = null
        var focusedWebDomain: String? = null
        var focusedWebScheme: String? = null
        var numericPassword = false
        var foundNewPassword = false

        // Origin is read before the enabled and visible filter, so disabled or hidden nodes can
        // still supply the domain.
        snapshots.forEachIndexed { index, snapshot ->
            val normalizedNodeWebDomain = snapshot.webDomain?.trim()?.takeIf { it.isNotEmpty() }
            val normalizedNodeWebScheme = snapshot.webScheme?.trim()?.takeIf { it.isNotEmpty() }
            if (normalizedNodeWebDomain != null) {
                if (webDomain == null) {
                    webDomain = normalizedNodeWebDomain
                    webScheme = normalizedNodeWebScheme
                }
                if (snapshot.isFocused && focusedWebDomain == null) {
                    focusedWebDomain = normalizedNodeWebDomain
                    focusedWebScheme = normalizedNodeWebScheme
                }
            }

            // Disabled or non-visible nodes never get a field role or become username candidates.
            if (!snapshot.isEnabled || !snapshot.isVisible) return@forEachIndexed

            when (classifyNode(snapshot)) {
                AutofillFieldKind.OTP -> {
                    // A focused node replaces the earlier choice. With several focused nodes the
                    // last one wins; with none, the first one stays.
                    if (otpNodeKey == null || snapshot.isFocused) otpNodeKey = snapshot.nodeKey
                }
                AutofillFieldKind.USERNAME -> {
                    if (usernameNodeKey == null || snapshot.isFocused) usernameNodeKey = snapshot.nodeKey
                    // The value is taken from the first username node with non-blank text, which
                    // need not be the chosen key. Example: the first field holds "alice" and a
                    // later focused field is empty; the key is the later field but the value is
                    // "alice".
                    if (usernameValue.isEmpty() && snapshot.textValue.trim().isNotEmpty()) {
                        usernameValue = snapshot.textValue.trim()
                    }
                }
                AutofillFieldKind.NEW_PASSWORD -> {
                    // Set by any new-password node, even one that does not become primary.
                    foundNewPassword = true
                    if (primaryPasswordNodeKey == null || snapshot.isFocused) {
                        primaryPasswordNodeKey = snapshot.nodeKey
                        // Follows whichever node is currently primary, so it is always the flag of
                        // the final primary password.
                        numericPassword = isNumericPasswordInputType(snapshot.inputType)
                    }
                    passwordCandidateKeys += snapshot.nodeKey
                    // Unlike the username, the password value is not trimmed.
                    if (passwordValue.isEmpty() && snapshot.textValue.isNotEmpty()) {
                        passwordValue = snapshot.textValue
                    }
                }
                AutofillFieldKind.PASSWORD -> {
                    if (primaryPasswordNodeKey == null || snapshot.isFocused) {
                        primaryPasswordNodeKey = snapshot.nodeKey
                        numericPassword = isNumericPasswordInputType(snapshot.inputType)
                    }
                    passwordCandidateKeys += snapshot.nodeKey
                    if (passwordValue.isEmpty() && snapshot.textValue.isNotEmpty()) {
                        passwordValue = snapshot.textValue
                    }
                }
                null -> {
                    // classifyNode also returns null for negative fields, so this recheck keeps
                    // search-like and address-like fields out of the fallback.
                    if (isGenericEditableText(snapshot) && !isNegativeField(snapshot)) {
                        genericCandidates += Pair(index, snapshot)
                    }
                }
            }
        }

        // Without a recognised username field, use the last generic text field before the password field.
        if (usernameNodeKey == null && primaryPasswordNodeKey != null) {
            // Candidate indices come from the same list, so they can be compared. Example: generic
            // fields at 0, 2 and 5 with the password at 3 gives field 2.
            val passwordIndex = snapshots.indexOfFirst { it.nodeKey == primaryPasswordNodeKey }
            val fallback = genericCandidates.lastOrNull { it.first < passwordIndex }?.second
            if (fallback != null) {
                usernameNodeKey = fallback.nodeKey
                if (usernameValue.isEmpty()) usernameValue = fallback.textValue.trim()
            }
        }

        if (usernameValue.isEmpty() && usernameNodeKey != null) {
            usernameValue = snapshots.firstOrNull { it.nodeKey == usernameNodeKey }?.textValue?.trim().orEmpty()
        }

        // The scheme comes from the same source as the domain so the two stay paired. Example:
        // first node a.com with https, focused node b.com with no scheme gives b.com with a null
        // scheme.
        val resolvedWebDomain = focusedWebDomain ?: webDomain
        val resolvedWebScheme = if (focusedWebDomain != null) focusedWebScheme else webScheme

        val form = ParsedAutofillForm(
            callingPackage = packageName.trim(),
            webDomain = resolvedWebDomain,
            webScheme = resolvedWebScheme,
            usernameNodeKey = usernameNodeKey,
            passwordNodeKey = primaryPasswordNodeKey,
            otpNodeKey = otpNodeKey,
            allPasswordNodeKeys = passwordCandidateKeys,
            isNewPasswordForm = foundNewPassword,
            isNumericPassword = numericPassword,
            submittedUsername = usernameValue,
            submittedPassword = passwordValue,
        )
        // The form is returned only when its hasFillableField reports true; otherwise the caller
        // gets null.
        return form.takeIf { it.hasFillableField }
    }
}
