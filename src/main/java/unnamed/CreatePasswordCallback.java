/*
 * Captures the vault store, the entered credential, the origin, the fill target and the activity
 * at construction. On invoke it passes them all, in the constructor's own order, to
 * PasskeyProviderActivity.onPasswordSaveVerified and returns that method's Unit result. Nothing is
 * saved until invoke runs, and each invoke repeats the call with the same captured references.
 */
package unnamed;

import com.weltatro.totp.autofill.AutofillTarget;
import com.weltatro.totp.passkey.PasskeyProviderActivity;
import com.weltatro.totp.passkey.PasskeyVaultStore;

import kotlin.Unit;

/** Runs once the user is verified for a password save. */
public final class CreatePasswordCallback implements UnavailableCallback {
    private final PasskeyVaultStore store;
    private final String username;
    private final String password;
    private final String title;
    private final String origin;
    private final AutofillTarget target;
    private final PasskeyProviderActivity activity;

    public CreatePasswordCallback(PasskeyVaultStore store, String username, String password, String title,
            String origin, AutofillTarget target, PasskeyProviderActivity activity) {
        this.store = store;
        this.username = username;
        this.password = password;
        this.title = title;
        this.origin = origin;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        return PasskeyProviderActivity.onPasswordSaveVerified(store, username, password, title, origin, target, activity);
    }
}
