/*
 * A code and its description, as read from an address dictionary response.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class AddressDictItem {
    @SerializedName("code")
    public String code;
    @SerializedName("description")
    public String description;
}
