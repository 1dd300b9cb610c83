/*
 * Receives the state that Vivo's PushClient reports after turnOnPush and passes it, with the
 * client and both once-only wrappers, to VivoPushProvider.onTurnOnPushResult, which handles the
 * outcome; this listener keeps no state of its own.
 */
package unnamed;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.weltatro.totp.push.VivoPushProvider;

/** The turnOnPush listener of VivoPushProvider.register. */
public final class TurnOnPushCallback implements IPushActionListener {
    private final UnavailableCallbackWrapper onUnavailable;
    private final PushClient pushClient;
    private final TokenCallbackWrapper onToken;

    public TurnOnPushCallback(UnavailableCallbackWrapper onUnavailable, PushClient pushClient, TokenCallbackWrapper onToken) {
        this.onUnavailable = onUnavailable;
        this.pushClient = pushClient;
        this.onToken = onToken;
    }

    @Override
    public void onStateChanged(int state) {
        VivoPushProvider.onTurnOnPushResult(onUnavailable, pushClient, onToken, state);
    }
}
