/*
 * Stand-in for Google Pay's wallet API: the options a PayButton is initialized with.
 */
package com.google.android.gms.wallet.button;

/**
 * Holds the allowed payment methods string unparsed; a Builder that never sets it builds options
 * holding null.
 */
public final class ButtonOptions {
    final String allowedPaymentMethods;

    private ButtonOptions(String allowedPaymentMethods) {
        this.allowedPaymentMethods = allowedPaymentMethods;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String allowedPaymentMethods;

        public Builder setAllowedPaymentMethods(String allowedPaymentMethods) {
            this.allowedPaymentMethods = allowedPaymentMethods;
            return this;
        }

        public ButtonOptions build() {
            return new ButtonOptions(allowedPaymentMethods);
        }
    }
}
