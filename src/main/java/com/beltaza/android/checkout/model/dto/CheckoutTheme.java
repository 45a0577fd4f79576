/*
 * Merchant branding for the checkout screen. The logo key is stored as logoIconUrl, and
 * show_beltaza is a boxed Boolean so a missing value can be told apart from false.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class CheckoutTheme {
    @SerializedName("id")
    public String id;
    @SerializedName("merchant_name")
    public String merchantName;
    @SerializedName("logo")
    public String logoIconUrl;
    @SerializedName("pay_btn_background_color")
    public String payBtnBgColor;
    @SerializedName("pay_btn_text_color")
    public String payBtnTextColor;
    @SerializedName("show_beltaza")
    public Boolean showBeltaZa;
}
