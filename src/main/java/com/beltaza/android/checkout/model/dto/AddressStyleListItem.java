/*
 * Describes one address input in a form layout: which item it is, its label, whether it is
 * required and its position. The two factories build fixed defaults, both marked required with
 * order 0.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.enums.AddressItem;

public class AddressStyleListItem {
    @SerializedName("address_item")
    public AddressItem addressItem;
    @SerializedName("description")
    public String description;
    @SerializedName("not_null")
    public boolean notNull;
    @SerializedName("order")
    public int order;

    public static AddressStyleListItem defaultCountryAddressStyleListItem() {
        AddressStyleListItem i = new AddressStyleListItem();
        i.addressItem = AddressItem.COUNTRY;
        i.description = "";
        i.notNull = true;
        i.order = 0;
        return i;
    }

    /**
     * Same as the country default except the item is AddressItem.UNKNOWN.
     */
    public static AddressStyleListItem defaultEmptyStyleListItem() {
        AddressStyleListItem i = new AddressStyleListItem();
        i.addressItem = AddressItem.UNKNOWN;
        i.description = "";
        i.notNull = true;
        i.order = 0;
        return i;
    }
}
