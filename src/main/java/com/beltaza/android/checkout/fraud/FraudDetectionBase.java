/*
 * Base for fraud detection sources: it holds a Context and the PublicApi obtained from it, and
 * gives getFraudDetectionId a default that subclasses override.
 */
package com.beltaza.android.checkout.fraud;

import android.content.Context;

import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;

public class FraudDetectionBase {
    protected Context context;
    protected PublicApi publicApi;
    public FraudDetectionBase(Context context) {
        this.context = context;
        this.publicApi = PublicApi.getInstance(context);
    }

    /**
     * The default always rejects, so a subclass that does not override this yields only an error.
     */
    protected SimplePromise<String> getFraudDetectionId(PublicApi.CSSdkConfResponse res) {
        return SimplePromise.reject(new BeltaZaException("Get fraud detection id error!"));
    }
}
