/*
 * Pairs a newly created passkey credential with its registration response JSON.
 */
package com.weltatro.totp.passkey

data class CreatedPasskeyResult(
    val credential: PasskeyCredentialPayload,
    val registrationResponseJson: String
)
