/*
 * One dictionary entry: the value, its default display name and per-language data kept as an
 * unparsed JsonObject.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.utils.gson.JsonObject;

public class DictItem {
    @SerializedName("value")
    public String value;
    @SerializedName("display_name")
    public String displayName;

    @SerializedName("language_specific")
    public JsonObject languageSpecific;
}
