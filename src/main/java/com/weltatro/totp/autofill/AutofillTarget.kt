package com.weltatro.totp.autofill

/**
 *  autofill 目标信息。
 *  用于 autofill 目标元信息结构定义。
 */
data class AutofillTarget(
    val callingPackage: String,
    val isTrustedBrowser: Boolean,
    val webDomain: String?,
    val webScheme: String?,
    val isInsecureHttp: Boolean
)
