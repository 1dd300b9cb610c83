// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push;

public final class PushConfig {
    final boolean privacyStatementAgreed;

    private PushConfig(boolean privacyStatementAgreed) {
        this.privacyStatementAgreed = privacyStatementAgreed;
    }

    public static final class Builder {
        private boolean agreed;

        public Builder agreePrivacyStatement(boolean agreed) {
            this.agreed = agreed;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(agreed);
        }
    }
}
