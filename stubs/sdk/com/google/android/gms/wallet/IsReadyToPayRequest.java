/*
 * Stand-in for Google Pay's wallet API: a readiness request, kept as the JSON it was built from.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
