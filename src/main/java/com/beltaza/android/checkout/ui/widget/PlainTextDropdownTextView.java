/*
 * A free-text address field with a suggestion dropdown. It passes false as the extra
 * DropdownTextView flag, shows the style's description as the hint instead of a placeholder, and
 * writes every edit straight into the bill model.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;

import androidx.annotation.NonNull;

import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.utils.gson.JsonObject;

/**
 * an enhanced autocompleteTextView, gives some suggestions and allows user to input any value
 * usually, you may use it to give some address suggestions, then user can auto complete the address they want
 */
public class PlainTextDropdownTextView extends DropdownTextView {

  /**
   * Only its description is read, in the constructor.
   */
  private AddressStyleListItem style;

  public PlainTextDropdownTextView(
    @NonNull Context context,
    @NonNull JsonObject billModel,
    @NonNull String fieldName,
    AddressStyleListItem style
  ) {
    super(context, billModel, fieldName, false);

    this.style = style;
    setPlaceholderText(null);
    getAutoCompleteView().setHint(style.description);
  }

  @Override
  protected void onTextChange(Editable s) {
    // The model gets whatever the user typed on each change, whether or not it matches a
    // suggestion.
    setModelValue(getInputValue());
  }
}
