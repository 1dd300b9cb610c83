// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UnvarnishedMessage;

/** Turns vivo push broadcasts into callbacks: a new reg id or a pass-through message. */
public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_REG_ID = "com.vivo.pushclient.action.RECEIVE_REG_ID";
    public static final String ACTION_RECEIVE_MESSAGE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "reg_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_REG_ID.equals(intent.getAction())) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            onTransmissionMessage(context, new UnvarnishedMessage());
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }
}
