package com.beltaza.android.checkout;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.utils.gson.JsonObject;

/**
 * 支付结果回调
 */
public interface PaymentResultCallback {
    /**
     * 返回支付结果回调
     *
     * @param paymentResult 返回的支付结果信息
     */
    void onResult(PaymentResult paymentResult);

    /**
     * Optional.
     */
    default void onError(Throwable throwable) {
    }

    /**
     * Optional.
     */
    default void onUserCanceled(@Nullable PaymentBase paymentSource, @Nullable JsonObject extraData) {
    }
}
