/*
 * List of city entries that turns itself into dropdown items, labelling each with its description
 * and keeping the entry as the item's value.
 */
package com.beltaza.android.checkout.model;

import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.ResultAddressCityDictItem;

import java.util.ArrayList;
import java.util.List;

public class ResultAddressCityDict extends ArrayList<ResultAddressCityDictItem> {
    public List<DropdownDataItem<ResultAddressCityDictItem>> toDropdownItemsData() {
        List<DropdownDataItem<ResultAddressCityDictItem>> result = new ArrayList<>();
        // Keeps list order; an empty list gives an empty dropdown list.
        for (ResultAddressCityDictItem v : this) {
            result.add(DropdownDataItem.from(v.description, v));
        }
        return result;
    }
}
