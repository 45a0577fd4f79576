/*
 * Carries the store-payment-method flag; the boxed Boolean stays null when the key is absent.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * 支付配置
 */
public class PaymentConfig {

    @SerializedName("store_payment_method")
    public Boolean storePaymentMethod;
}
