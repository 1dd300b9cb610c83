// Part of the FCM stand-in: a message as FCM delivers it, its raw bundle with the data and
// notification parts that are read from it on demand.
package unnamed;

import android.os.Bundle;

public final class PushMessage {
    public final Bundle rawData;
    public StringMap dataOfString;
    public NotificationPayload notification;

    public PushMessage(Bundle rawData) {
        this.rawData = rawData;
    }
}
