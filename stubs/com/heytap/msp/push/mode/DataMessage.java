// Stand-in for the OPPO HeyTap push SDK, which is not served here.
package com.heytap.msp.push.mode;

/** A data message of the HeyTap channel. */
public final class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
