/*
 * Holds vault status flags, an account label and lists of passkeys, passwords and pending passkey
 * events; every field has a default, so the no-argument constructor gives an empty,
 * unauthenticated snapshot.
 */
package com.weltatro.totp.passkey

import com.weltatro.totp.autofill.PasswordCredentialPayload

data class PasskeyVaultSnapshot(
    val isAuthenticated: Boolean = false,
    val isOfflineMode: Boolean = false,
    val isVaultEncrypted: Boolean = false,
    val isVaultLocked: Boolean = false,
    val copyTotpOnFill: Boolean = true,
    val accountLabel: String = "",
    val passkeys: List<PasskeyCredentialPayload> = emptyList(),
    val passwords: List<PasswordCredentialPayload> = emptyList(),
    val pendingEvents: List<PendingPasskeyEvent> = emptyList(),
)
