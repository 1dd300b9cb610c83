/*
 * Adapts TokenCallback to the once-only token delivery of the two push providers: the
 * AtomicBoolean supplied by the provider and the real callback are handed to that provider's
 * deliverTokenOnce, which decides whether this token is still delivered.
 */
package unnamed;

import com.weltatro.totp.push.OppoPushProvider;
import com.weltatro.totp.push.VivoPushProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/** The once-only token lambda of OppoPushProvider (2) and VivoPushProvider (3). */
public final class TokenCallbackWrapper implements TokenCallback {
    private final AtomicBoolean delivered;
    private final int id;
    private final TokenCallback onToken;

    public TokenCallbackWrapper(AtomicBoolean delivered, int id, TokenCallback onToken) {
        this.delivered = delivered;
        this.id = id;
        this.onToken = onToken;
    }

    @Override
    public Unit onToken(String platform, String token, String environment) {
        // Only id 2 picks Oppo; any other id, 3 included, picks Vivo.
        return id == 2
                ? OppoPushProvider.deliverTokenOnce(delivered, onToken, platform, token, environment)
                : VivoPushProvider.deliverTokenOnce(delivered, onToken, platform, token, environment);
    }
}
