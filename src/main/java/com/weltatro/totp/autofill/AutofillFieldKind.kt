package com.weltatro.totp.autofill

/**
 * What a form field holds, as AutofillStructureParser classifies it.
 */
enum class AutofillFieldKind {
    USERNAME,
    PASSWORD,
    NEW_PASSWORD,
    OTP,
}
