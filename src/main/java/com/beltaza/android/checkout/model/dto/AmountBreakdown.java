/*
 * Splits the transaction amount into goods, shipping, tax, discount and other parts, each a Money,
 * while discountRatio stays a string as sent. No sum between the parts and transAmount is checked
 * here.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class AmountBreakdown {
    @SerializedName("shipping_amount")
    public Money shippingAmount;
    @SerializedName("goods_amount")
    public Money goodsAmount;
    @SerializedName("goods_tax")
    public Money goodsTax;
    @SerializedName("shipping_tax")
    public Money shippingTax;
    @SerializedName("discount")
    public Money discount;
    @SerializedName("tax")
    public Money tax;
    @SerializedName("discount_ratio")
    public String discountRatio;
    @SerializedName("other")
    public Money other;
    @SerializedName("trans_amount")
    public Money transAmount;
}
