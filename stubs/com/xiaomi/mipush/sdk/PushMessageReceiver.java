// Stand-in for the Xiaomi MiPush SDK, which is not served here.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns MiPush broadcasts into callbacks: a register result, another command's result, or a
 * notification click.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.xiaomi.mipush.NOTIFICATION_CLICKED";
    public static final String EXTRA_MESSAGE = "mipush_message";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        // Only command results and notification clicks reach a callback in this stub; the real
        // MiPush receiver also delivers pass-through and newly arrived notification messages to
        // callbacks of their own.
        if (ACTION_COMMAND_RESULT.equals(intent.getAction()) && message instanceof MiPushCommandMessage) {
            MiPushCommandMessage command = (MiPushCommandMessage) message;
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
        } else if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction()) && message instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
