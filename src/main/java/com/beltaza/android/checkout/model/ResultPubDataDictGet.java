/*
 * Turns a dictionary response into dropdown entries, each labelled by its displayName and carrying
 * the whole DictItem as its value.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.DictItem;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;

import java.util.ArrayList;
import java.util.List;

public class ResultPubDataDictGet {
    @SerializedName("values")
    public List<DictItem> values;

    public List<DropdownDataItem<DictItem>> toDropdownItemsData() {
        // A missing values list yields an empty list rather than null; otherwise the order of
        // values is kept.
        if (values == null) {
            return new ArrayList<>();
        }
        List<DropdownDataItem<DictItem>> result = new ArrayList<>();
        for (DictItem v : values) {
            result.add(DropdownDataItem.from(v.displayName, v));
        }
        return result;
    }
}
