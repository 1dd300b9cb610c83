/*
 * Keeps the activity, a vault snapshot, the chosen credential and the store, and on invoke hands
 * exactly those to PasskeyProviderActivity.onPasswordFillVerified, returning its result.
 */
package unnamed;

import com.weltatro.totp.autofill.PasswordCredentialPayload;
import com.weltatro.totp.passkey.PasskeyProviderActivity;
import com.weltatro.totp.passkey.PasskeyVaultSnapshot;
import com.weltatro.totp.passkey.PasskeyVaultStore;

import kotlin.Unit;

/** Runs once the user is verified for a password fill. */
public final class PasswordFillCallback implements UnavailableCallback {
    private final PasskeyProviderActivity activity;
    /**
     * The snapshot is supplied by whoever builds this callback and is passed on as given; this
     * class never reads the store itself.
     */
    private final PasskeyVaultSnapshot snapshot;
    private final PasswordCredentialPayload credential;
    private final PasskeyVaultStore store;

    public PasswordFillCallback(PasskeyProviderActivity activity, PasskeyVaultSnapshot snapshot,
            PasswordCredentialPayload credential, PasskeyVaultStore store) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.credential = credential;
        this.store = store;
    }

    @Override
    public Unit invoke() {
        return PasskeyProviderActivity.onPasswordFillVerified(activity, snapshot, credential, store);
    }
}
