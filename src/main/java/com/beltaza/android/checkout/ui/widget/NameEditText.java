/*
 * A name field built on SecureEditText. Every edit is cut to 100 characters and copied into
 * rawValue. Focus changes are reported to Monitor and either clear the error or start validation.
 * validate runs the base required check first, then checks that the field is not empty.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaFormValidationException;
import com.beltaza.android.utils.gson.JsonObject;

public class NameEditText extends SecureEditText {

  // 日志标签<br/>
  public static final String TAG = "NameEditText";

  /**
   * Holds the shown text after truncation. It starts empty, so the focus listener treats a field
   * the user never touched as having nothing to check.
   */
  private String rawValue = "";

  private static final int MAX_LENGTH = 100;

  /**
   * Guards against re-entry: s.replace below fires afterTextChanged again and would otherwise call
   * this method recursively.
   */
  private boolean isFormatting;

  public NameEditText(@NonNull Context context) {
    super(context);
    init();
  }

  public NameEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setSecureInputType(InputType.TYPE_CLASS_TEXT);
    getEditText().setOnFocusChangeListener((v, hasFocus) -> {
      Monitor.monitor.recordUserAction(hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur, new JsonObject()
        .fluentPut("name", "NameEditText")
      );
      // An empty field never keeps an error on focus or blur, so tabbing past a blank name quietly
      // drops any earlier message.
      if (rawValue.isEmpty()) {
        clearError();
        return;
      }
      if (!hasFocus) {
        validate();
      } else {
        clearError();
      }
    });
  }

  @Override
  protected void onInternalTextChanged(Editable s) {
    if (isFormatting)
      return;
    isFormatting = true;

    String text = s.toString();
    // Example: a pasted 130-character name keeps only characters 0 to 99.
    if (text.length() > MAX_LENGTH) {
      text = text.substring(0, MAX_LENGTH);
    }

    // The whole content is replaced even when nothing was cut; the isFormatting flag keeps the
    // nested callback from looping.
    s.replace(0, s.length(), text);
    rawValue = text;
    // Runs after rawValue is updated, so an after-text callback sees the truncated value.
    super.onInternalTextChanged(s);
    isFormatting = false;
  }

  @NonNull
  String getRawValue() {
    return rawValue;
  }

  @Override
  public SimplePromise<Boolean> validate(Boolean errorEffectEnabled) {
    // An optional field resolves true at once and skips the base check as well.
    if (!isRequired) {
      return SimplePromise.resolve(true);
    }

    // The base step rejects text that is empty after trimming. This block then checks the
    // untrimmed editor text and shows the empty-field message with the given effect flag.
    return super.validate(errorEffectEnabled).thenAsync(b -> {
      Editable editable = getEditText().getText();
      String value = editable != null ? editable.toString() : "";

      String reason = null;
      if (value.isEmpty()) {
        reason = I18nUtils.t(getContext(), R.string.beltaza_error_field_empty);
        showError(reason, errorEffectEnabled);
        return SimplePromise.reject(new BeltaZaFormValidationException(reason));
      }
      clearError(errorEffectEnabled);

      return SimplePromise.resolve(true);
    });
  }
}
