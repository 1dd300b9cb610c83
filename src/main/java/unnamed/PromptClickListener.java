/*
 * One click-listener class serves several PasskeyProviderActivity dialogs: the number fixed at
 * construction picks the handler, and the dialog and button index are passed through unchanged.
 */
package unnamed;

import android.content.DialogInterface;

import com.weltatro.totp.passkey.PasskeyProviderActivity;

/** The buttons of PasskeyProviderActivity's sign-in and offline dialogs, by number. */
public final class PromptClickListener implements DialogInterface.OnClickListener {
    private final PasskeyProviderActivity activity;
    private final int id;

    public PromptClickListener(PasskeyProviderActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0 goes to the sign-in redirect and 1 to the unauthenticated-save cancel; every other
        // number, not only 2, lands on the offline-save cancel.
        switch (id) {
            case 0:
                PasskeyProviderActivity.onSignInRedirect(activity, dialog, which);
                return;
            case 1:
                PasskeyProviderActivity.onUnauthenticatedSaveCancel(activity, dialog, which);
                return;
            default:
                PasskeyProviderActivity.onOfflineSaveCancel(activity, dialog, which);
        }
    }
}
