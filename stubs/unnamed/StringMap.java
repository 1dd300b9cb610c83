// Part of the FCM stand-in: the string data of a message.
package unnamed;

import java.util.HashMap;

public final class StringMap extends HashMap<String, String> {
    public StringMap(int initialCapacity) {
        super(initialCapacity);
    }
}
