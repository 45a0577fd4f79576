/*
 * List of province entries that turns itself into dropdown items, labelling each with its
 * description and keeping the entry as the item's value.
 */
package com.beltaza.android.checkout.model;

import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.ResultAddressProvinceDictItem;

import java.util.ArrayList;
import java.util.List;

public class ResultAddressProvinceDict extends ArrayList<ResultAddressProvinceDictItem> {
    public List<DropdownDataItem<ResultAddressProvinceDictItem>> toDropdownItemsData() {
        List<DropdownDataItem<ResultAddressProvinceDictItem>> result = new ArrayList<>();
        // Keeps list order; an empty list gives an empty dropdown list.
        for (ResultAddressProvinceDictItem v : this) {
            result.add(DropdownDataItem.from(v.description, v));
        }
        return result;
    }
}
