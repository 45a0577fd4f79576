/*
 * Stand-in for the Stripe Android SDK: a Radar session.
 */
package com.stripe.android.model;

public final class RadarSession {
    private final String id;

    public RadarSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
