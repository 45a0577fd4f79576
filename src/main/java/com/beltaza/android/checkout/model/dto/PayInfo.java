/*
 * Holds the payment page URL that a response carries under the JSON key "payment_url".
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * 支付信息
 */
public class PayInfo {

    @SerializedName("payment_url")
    public String paymentUrl;
}
