// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push.model;

/** A pass-through (data) message of the vivo channel. */
public final class UnvarnishedMessage {
    private final String content;

    public UnvarnishedMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
