/*
 * Gets a fraud detection id from Stripe Radar. The publishable key in the SDK config response
 * builds a Stripe client, and a Radar session is then created asynchronously; its id resolves the
 * returned promise.
 */
package com.beltaza.android.checkout.fraud;

import android.content.Context;

import androidx.annotation.NonNull;

import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.utils.SimplePromise;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.RadarSession;

public final class StripeRadarDetection extends FraudDetectionBase {
    public StripeRadarDetection(Context context) {
        super(context);
    }

    @Override
    public SimplePromise<String> getFraudDetectionId(PublicApi.CSSdkConfResponse res) {
        String stripePubKey = res.data.getStripePublicKey();
        // The Stripe callback settles the promise: onSuccess resolves with the session id, and
        // onError rejects with the Stripe exception unchanged.
        return new SimplePromise<>((resolve, reject) -> {
            Stripe stripe = new Stripe(context, stripePubKey);
            stripe.createRadarSession(new ApiResultCallback<RadarSession>() {
                @Override
                public void onSuccess(@NonNull RadarSession radarSession) {
                    resolve.resolve(radarSession.getId());
                }

                @Override
                public void onError(@NonNull Exception e) {
                    reject.reject(e);
                }
            });
        });
    }
}
