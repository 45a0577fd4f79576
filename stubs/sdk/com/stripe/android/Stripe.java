/*
 * Stand-in for the Stripe Android SDK's Radar session call (com.stripe.android), whose package
 * cannot be built here. No Stripe service is reached: the session id is derived from the
 * publishable key and the app's package name, and a missing key is an error, as it is for Stripe.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.RadarSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Stripe {
    private final Context context;
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.context = context;
        this.publishableKey = publishableKey;
    }

    public void createRadarSession(ApiResultCallback<RadarSession> callback) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            callback.onError(new IllegalArgumentException("Invalid Publishable Key: the key is empty"));
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((publishableKey + "|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("rse_");
            for (int i = 0; i < 12; i++) id.append(String.format("%02x", digest[i]));
            callback.onSuccess(new RadarSession(id.toString()));
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
