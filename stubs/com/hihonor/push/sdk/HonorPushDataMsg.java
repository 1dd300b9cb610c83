// Stand-in for the Honor push SDK, which is not served here.
package com.hihonor.push.sdk;

/** A data message of the Honor channel; the app only receives tokens on it. */
public final class HonorPushDataMsg {
}
