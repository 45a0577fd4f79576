/*
 * Nested signature payload with an ACS URL, an opaque payload string and a transaction ID, all
 * mapped from capitalised JSON keys.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * 验证结构体中的付款信息
 */
public class ThreeDsUrlParametersSignatureStructPayload {
    @SerializedName("ACSUrl")
    public String acsUrl;

    @SerializedName("Payload")
    public String payload;

    @SerializedName("TransactionId")
    public String transactionId;
}
