package com.weltatro.totp.autofill

/**
 *  解析后的 autofill 表单模型。
 *
 *  passwordNodeKey 是主密码字段，
 *  allPasswordNodeKeys 是全部密码字段列表（含 Confirm Password 等），
 *  isNewPasswordForm = true 表示该表单被识别为"注册/修改密码"表单，
 *  submittedUsername / submittedPassword 是提交时取得的用户名和主密码字面量。
 */
data class ParsedAutofillForm(
    val callingPackage: String,
    val webDomain: String?,
    val webScheme: String?,
    val usernameNodeKey: String?,
    val passwordNodeKey: String?,
    val otpNodeKey: String?,
    val allPasswordNodeKeys: List<String> = emptyList(),
    val isNewPasswordForm: Boolean = false,
    /**
     * 表单被识别为纯数字密码（PIN 码）表单；这类表单不提示保存。
     */
    val isNumericPassword: Boolean = false,
    val submittedUsername: String = "",
    val submittedPassword: String = ""
) {
    /**
     * Entries in allPasswordNodeKeys alone don't count here.
     */
    val hasFillableField: Boolean
        get() = usernameNodeKey != null || passwordNodeKey != null || otpNodeKey != null

    /**
     * 是否至少拿到了主密码字面量。
     */
    val hasSaveableCredentials: Boolean
        get() = submittedPassword.isNotEmpty()

    /**
     * 综合判定是否应该向用户弹 Save Password 提示：
     *  - 必须有明确的主 password 字段（passwordNodeKey）；
     *  - 必须**不是数字 PIN 表单**；
     *  - 必须有可识别的网站身份：要么非空白的 webDomain，要么存在 usernameNodeKey。
     */
    val shouldOfferSave: Boolean
        get() {
            if (passwordNodeKey == null) return false
            // A numeric PIN form is never offered save, even with a domain and a username field.
            if (isNumericPassword) return false
            // A blank webDomain counts as absent, so a username field alone is enough; a password
            // field alone never is.
            val hasWeakOrSafeWebIdentity = !webDomain.isNullOrBlank() ||
                usernameNodeKey != null
            return hasWeakOrSafeWebIdentity
        }
}
