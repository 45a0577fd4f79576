package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 支持的支付方式
 */
public class SupportMethods {

    // 商户名称
    @SerializedName("merchant_name")
    public String merchantName;

    // 商户ID
    @SerializedName("merchant_id")
    public String merchantId;

    // 账单
    @SerializedName("bill")
    public Bill bill;

    // 支付方式
    @SerializedName("payment_methods")
    public List<PaymentMethod> paymentMethods;

}
