package unnamed;

import kotlin.Unit;

/** A callback without arguments: a channel that is unavailable, a cancelled or verified prompt. */
public interface UnavailableCallback {
    Unit invoke();
}
