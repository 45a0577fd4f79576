/*
 * Address style response for a country; its style list can be read back sorted.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultAddressStyle {
    @SerializedName("country")
    public String country;
    @SerializedName("default_style")
    public boolean defaultStyle;
    @SerializedName("address_style_list")
    public List<AddressStyleListItem> addressStyleListItemList;

    /**
     * Returns a new list sorted ascending by order and leaves the field untouched; a null field
     * gives an empty list. Collections.sort is stable, so entries with equal order keep their
     * response order. Example: orders 3, 1, 2 come back as 1, 2, 3.
     */
    public List<AddressStyleListItem> getAddressStyleListSorted() {
        final List<AddressStyleListItem> list = new ArrayList<>();
        if (addressStyleListItemList == null) {
            return list;
        }
        list.addAll(addressStyleListItemList);
        Collections.sort(list, (a, b) -> Integer.compare(a.order, b.order));
        return list;
    }
}
