/*
 * A province field whose dropdown items carry province dictionary entries. Typed text is copied
 * into the bill model on every change. fillProvinceDropdownItems loads a country's province list
 * through PublicApi and installs it as dropdown items on the main thread. Picking an item sets the
 * hint to its name and forwards the item to an optional callback.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;

import androidx.annotation.NonNull;

import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.ResultAddressProvinceDictItem;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

/**
 * an enhanced autocompleteTextView for address province input
 * allow user to select province from a predefined list filter by search text or
 * allow user to input any value
 * will auto complete the province value based on user input or selection
 */
public class ProvinceDropdownTextView extends DropdownTextView<ResultAddressProvinceDictItem> {

  /** 日志标签<br/> */
  public static final String TAG = "ProvinceDropdownTextView";

  private AddressStyleListItem style;

  private PublicApi publicApi;

  public ProvinceDropdownTextView(
    @NonNull Context context,
    @NonNull JsonObject billModel,
    @NonNull String fieldName,
    AddressStyleListItem style
  ) {
    super(context, billModel, fieldName);

    this.style = style;
    // Obtained once per view and reused for every province request.
    publicApi = PublicApi.getInstance(context);
    setPlaceholderText(null);
    getAutoCompleteView().setHint(style.description);
  }

  @Override
  protected void onTextChange(Editable s) {
    // Free text goes into the model even when it matches no province in the list.
    setModelValue(getInputValue());
  }

  public SimplePromise<PublicApi.CSProvinceDictResponse> fillProvinceDropdownItems(String countryCodeValue) {
    // Items are replaced only after a response arrives, and on the main thread because setItems
    // touches views.
    return publicApi.requestAddressProvinceDict(countryCodeValue).thenOnMain(d -> {
        setItems(d.data.toDropdownItemsData());
        BeltaZaLogger.logger.info("fillProvinceDropdownItems: "+d);
        return d;
    }).catchError(error -> {
        BeltaZaLogger.logger.error("fillProvinceDropdownItems: ", error);
    });
  }

  private OnProvinceDropdownItemSelectedCallback onSelectedCallback;
  /**
   * Only one callback is held, so a later call replaces the earlier one; it returns this for
   * chaining.
   */
  public ProvinceDropdownTextView setOnSelectedCallback(OnProvinceDropdownItemSelectedCallback onSelectedCallback) {
    this.onSelectedCallback = onSelectedCallback;

    return this;
  }

  public interface OnProvinceDropdownItemSelectedCallback {
    void invoke(DropdownDataItem<ResultAddressProvinceDictItem> selectedItem);
  }

  @Override
  protected void handleItemSelected(
    DropdownDataItem<ResultAddressProvinceDictItem> selectedDropdownDataItem
  ) {
    // The chosen province's name becomes the hint text.
    getAutoCompleteView().setHint(selectedDropdownDataItem.name);
    if (onSelectedCallback != null) {
      onSelectedCallback.invoke(selectedDropdownDataItem);
    }
  }

  @Override
  public ProvinceDropdownTextView reset() {
    // Calls the base reset and returns this, typed as ProvinceDropdownTextView, so chained calls
    // keep the subclass type.
    super.reset();
    return this;
  }
}
