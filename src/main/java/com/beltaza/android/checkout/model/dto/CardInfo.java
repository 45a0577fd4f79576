/*
 * Card summary fields: BIN, brand code and last four digits.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class CardInfo {
    public String bin;
    @SerializedName("card_brand")
    public String cardBrand;
    public String last4;
}
