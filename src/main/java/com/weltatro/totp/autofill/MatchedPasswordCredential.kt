package com.weltatro.totp.autofill

/**
 *  匹配到的密码凭据及其评分。
 */
data class MatchedPasswordCredential(
    val credential: PasswordCredentialPayload,
    val score: Int
)
