/*
 * Routes a click on the unlock dialog to PasskeyProviderActivity, passing the isCreate flag, the
 * dialog and the button index along. Which handler runs is fixed by the constructor used.
 */
package unnamed;

import android.content.DialogInterface;

import com.weltatro.totp.passkey.PasskeyProviderActivity;

/**
 * The buttons of PasskeyProviderActivity's unlock dialog: (activity, isCreate) opens the app,
 * (isCreate, activity) cancels.
 */
public final class UnlockPromptListener implements DialogInterface.OnClickListener {
    private final PasskeyProviderActivity activity;
    private final boolean isCreate;
    /**
     * Set only by the constructors: true selects the open-app handler, false the cancel handler.
     */
    private final boolean openApp;

    public UnlockPromptListener(PasskeyProviderActivity activity, boolean isCreate) {
        this.activity = activity;
        this.isCreate = isCreate;
        this.openApp = true;
    }

    /**
     * Only the swapped argument order selects cancel, so passing the arguments in the wrong order
     * gives the other button's behaviour without any error.
     */
    public UnlockPromptListener(boolean isCreate, PasskeyProviderActivity activity) {
        this.activity = activity;
        this.isCreate = isCreate;
        this.openApp = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (openApp) {
            PasskeyProviderActivity.onUnlockPromptOpenApp(activity, isCreate, dialog, which);
        } else {
            PasskeyProviderActivity.onUnlockPromptCancel(activity, isCreate, dialog, which);
        }
    }
}
