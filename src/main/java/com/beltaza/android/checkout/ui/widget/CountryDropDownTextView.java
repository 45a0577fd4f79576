/*
 * Offers a country choice whose items come from the public COUNTRY dictionary. The dictionary is
 * loaded once by fillCountryDropdownItems. After loading, the country matching
 * defaultCountryCodeValue is preselected, so setDefaultCountryCodeValue has to be called before
 * the first fill for that to happen. Picking an item stores its code in the bill model, shows its
 * name as the hint and invokes the optional callback.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;

import androidx.annotation.NonNull;

import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.ResultPubDataDictGet;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.DictItem;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.enums.NameOfPubDataDictGet;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

public class CountryDropDownTextView extends DropdownTextView<DictItem> {

    public static final String TAG = "CountryDropDownTextView";
    private OnCountryDropdownItemSelectedCallback onSelectedCallback;
    private ResultPubDataDictGet countryDict;
    private AddressStyleListItem style;
    private PublicApi publicApi;

    private String defaultCountryCodeValue;

    public CountryDropDownTextView(@NonNull Context context, @NonNull final JsonObject billModel,
                                   @NonNull final String fieldName,
                                   AddressStyleListItem style) {
        super(context, billModel, fieldName);
        this.style = style;
        this.publicApi = PublicApi.getInstance(context);

        setPlaceholderText(null);
        getAutoCompleteView().setHint(style.description);
    }

    public SimplePromise<PublicApi.CSDataDictResponse> fillCountryDropdownItems(Boolean triggerCallback) {
        // When items already exist, this resolves at once with null and skips both the request and
        // the default selection, so callers must allow for a null response.
        if (typedItems != null && !typedItems.isEmpty()) {
            return SimplePromise.resolve(null);
        }
        return publicApi.requestPubDataDictGet(NameOfPubDataDictGet.COUNTRY)
                        .thenOnMain(d -> {
                            setItems(d.data.toDropdownItemsData());
                            // The default is selected only after the items arrive; a null default
                            // leaves nothing selected.
                            setSelectedBy(defaultCountryCodeValue, triggerCallback);
                            return d;
                        });
    }

    public CountryDropDownTextView setOnSelectedCallback(OnCountryDropdownItemSelectedCallback onSelectedCallback) {
        this.onSelectedCallback = onSelectedCallback;
        return this;
    }

    @Override
    protected void handleItemSelected(DropdownDataItem<DictItem> selectedDropdownDataItem) {
        // Stores the item's code value, not its displayed name, in the bill model.
        setModelValue(selectedDropdownDataItem.value.value);
        getAutoCompleteView().setHint(selectedDropdownDataItem.name);
        if (onSelectedCallback != null) {
            onSelectedCallback.invoke(selectedDropdownDataItem);
        }
    }

    public CountryDropDownTextView setDefaultCountryCodeValue(String defaultCountryCodeValue) {
        this.defaultCountryCodeValue = defaultCountryCodeValue;
        return this;
    }

    /**
     * A null code does nothing.
     */
    public void setSelectedBy(String countryCodeValue, Boolean triggerCallback) {
        if (countryCodeValue == null) {
            return;
        }
        Integer index = null;
        // Starts at -1 so the first increment gives index 0. Only the first item whose code
        // matches is used, and with no match the current selection and hint stay as they are.
        Integer targetIndex = -1;
        for (DropdownDataItem<DictItem> item : typedItems) {
            targetIndex++;
            if (countryCodeValue.equals(item.value.value)) {
                index = targetIndex;
                break;
            }
        }
        if (index != null) {
            getAutoCompleteView().setHint(typedItems.get(index).name);
            setSelectedIndex(index, triggerCallback);
        }
    }

    @Override
    public CountryDropDownTextView reset() {
        super.reset();
        // The base reset does not restore the hint, so the style description is set again here.
        getAutoCompleteView().setHint(style.description);
        return this;
    }

    public interface OnCountryDropdownItemSelectedCallback {
        void invoke(DropdownDataItem<DictItem> selectedItem);
    }
}
