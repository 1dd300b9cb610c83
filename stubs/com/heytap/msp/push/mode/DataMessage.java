// Stand-in for the OPPO HeyTap push SDK, which is not served here.
package com.heytap.msp.push.mode;

/** A data message of the HeyTap channel; the app reads nothing from it. */
public final class DataMessage {
}
