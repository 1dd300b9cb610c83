/*
 * Wraps an unavailable callback with the AtomicBoolean supplied by its push provider; on invoke,
 * that provider's deliverUnavailableOnce receives both and decides whether the wrapped callback
 * still runs.
 */
package unnamed;

import com.weltatro.totp.push.OppoPushProvider;
import com.weltatro.totp.push.VivoPushProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/** The once-only unavailable lambda of OppoPushProvider (1) and VivoPushProvider (2). */
public final class UnavailableCallbackWrapper implements UnavailableCallback {
    private final AtomicBoolean delivered;
    private final UnavailableCallback onUnavailable;
    private final int id;

    public UnavailableCallbackWrapper(AtomicBoolean delivered, UnavailableCallback onUnavailable, int id) {
        this.delivered = delivered;
        this.onUnavailable = onUnavailable;
        this.id = id;
    }

    @Override
    public Unit invoke() {
        // Here id 1 means Oppo and any other value means Vivo, unlike TokenCallbackWrapper, where
        // Oppo is 2.
        return id == 1
                ? OppoPushProvider.deliverUnavailableOnce(delivered, onUnavailable)
                : VivoPushProvider.deliverUnavailableOnce(delivered, onUnavailable);
    }
}
