/*
 * Stand-in for Google Pay's wallet API: what the payment sheet returns, as its JSON.
 */
package com.google.android.gms.wallet;

public final class PaymentData {
    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
