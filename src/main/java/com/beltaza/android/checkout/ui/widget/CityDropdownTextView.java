/*
 * Offers a city choice for an address form, with its items loaded from the city dictionary for a
 * given province code. The hint shows the style description until a city is picked, then shows the
 * picked name; reset puts the description back. Any text change writes the current input straight
 * into the bill model under this field.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;

import androidx.annotation.NonNull;

import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.ResultAddressCityDictItem;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

public class CityDropdownTextView extends DropdownTextView<ResultAddressCityDictItem> {

    private AddressStyleListItem style;
    private PublicApi publicApi;

    public CityDropdownTextView(@NonNull Context context, @NonNull final JsonObject billModel,
                                       @NonNull final String fieldName,
                                       AddressStyleListItem style) {
        super(context, billModel, fieldName);
        this.style = style;
        this.publicApi = PublicApi.getInstance(context);

        setPlaceholderText(null);
        getAutoCompleteView().setHint(style.description);
        setEndIconVisible(false);
    }

    /**
     * Fetches cities for the province code, then replaces the items on the main thread. The
     * response is passed on so callers can chain further work.
     */
    public SimplePromise<PublicApi.CSCityDictResponse> fillCityDropdownItems(String provinceDictCode) {
        return publicApi.requestAddressCityDict(provinceDictCode)
                        .thenOnMain(d -> {
                            setItems(d.data.toDropdownItemsData());
                            return d;
                        });
    }

    @Override
    protected void handleItemSelected(DropdownDataItem<ResultAddressCityDictItem> selectedDropdownDataItem) {
        // Selecting an item only changes the hint; the model is updated from the text in
        // onTextChange.
        getAutoCompleteView().setHint(selectedDropdownDataItem.name);
    }

    @Override
    protected void onTextChange(Editable s) {
        setModelValue(getInputValue());
    }

    @Override
    public CityDropdownTextView reset() {
        super.reset();
        // The base reset does not restore the hint, so the style description is set again here.
        getAutoCompleteView().setHint(style.description);
        return this;
    }
}
