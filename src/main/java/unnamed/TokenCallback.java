package unnamed;

import kotlin.Unit;

/** Receives a push token: the channel's platform id, the token and its environment. */
public interface TokenCallback {
    Unit onToken(String platform, String token, String environment);
}
