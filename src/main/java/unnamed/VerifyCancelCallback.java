/*
 * Gives each user-verification flow of PasskeyProviderActivity its own cancel action through one
 * class; the number fixed at construction selects it, and invoke returns whatever that handler
 * returns.
 */
package unnamed;

import com.weltatro.totp.passkey.PasskeyProviderActivity;

import kotlin.Unit;

/** The cancel lambdas of PasskeyProviderActivity's user verification, by number. */
public final class VerifyCancelCallback implements UnavailableCallback {
    private final PasskeyProviderActivity activity;
    private final int id;

    public VerifyCancelCallback(PasskeyProviderActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public Unit invoke() {
        // 0 is passkey get, 1 passkey create and 2 password create; any other number falls through
        // to password get.
        switch (id) {
            case 0:
                return PasskeyProviderActivity.onGetPasskeyCancel(activity);
            case 1:
                return PasskeyProviderActivity.onCreatePasskeyCancel(activity);
            case 2:
                return PasskeyProviderActivity.onCreatePasswordCancel(activity);
            default:
                return PasskeyProviderActivity.onGetPasswordCancel(activity);
        }
    }
}
