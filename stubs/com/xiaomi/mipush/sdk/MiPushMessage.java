// Stand-in for the Xiaomi MiPush SDK, which is not served here.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A MiPush notification message with its extra fields. */
public final class MiPushMessage implements Serializable {
    private final HashMap<String, String> extra;

    public MiPushMessage(Map<String, String> extra) {
        this.extra = extra == null ? null : new HashMap<>(extra);
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
