/*
 * Stand-in for the Stripe Android SDK: the callback of an asynchronous call.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface ApiResultCallback<T> {
    void onSuccess(@NonNull T result);

    void onError(@NonNull Exception e);
}
