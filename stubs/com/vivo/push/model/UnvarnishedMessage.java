// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push.model;

/** A pass-through (data) message of the vivo channel; the app reads nothing from it. */
public final class UnvarnishedMessage {
}
