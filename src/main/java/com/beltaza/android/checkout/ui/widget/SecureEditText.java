/*
 * The base input for the SDK: a TextInputLayout that creates its own TextInputEditText from the
 * same attributes. Every afterTextChanged goes through the overridable onInternalTextChanged hook
 * and then to an optional callback. Text can only be read through getTextSecure, which runs a
 * caller-package check first. validate(true) shows or clears the error UI; checkInputIsValid runs
 * the same check with visual effects turned off.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.PackageUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaFormValidationException;

/**
 * a secure editText, do not allow other code to read the text value directly
 *
 * 所有输入组件统一继承自这个，以支持调用 [validate] 以校验输入合法性
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SecureEditText extends TextInputLayout {

  private boolean isReadOnly = false;
  /**
   * Saved at construction so setReadOnly(false) can restore typing after read-only mode removed
   * it.
   */
  private KeyListener originalKeyListener;

  private final TextInputEditText editText;

  public interface OnAfterTextChangedCallback {
    void invoke(Editable s);
  }

  protected OnAfterTextChangedCallback onAfterTextChangedCallback;
  public void setOnAfterTextChangedCallback(OnAfterTextChangedCallback callback) {
    onAfterTextChangedCallback = callback;
  }

  /**
   * The caret position from just before each edit, kept for subclasses that reformat text and want
   * to put the cursor back.
   */
  protected int cursorPositionBefore;

  public SecureEditText(@NonNull Context context) {
    this(context, null);
  }


  public SecureEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setHintEnabled(true);
    // Reusing attrs lets the XML attributes reach the inner field.
    editText = new TextInputEditText(context, attrs);
    originalKeyListener = editText.getKeyListener();
    addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    editText.setHint(null); // hint is shown by the TextInputLayout instead

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        cursorPositionBefore = getEditText().getSelectionStart();
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        // Every edit, including setText from code and clearSecure, passes through this hook.
        onInternalTextChanged(s);
      }
    });
  }

  @NonNull
  protected CharSequence getInternalText() {
    // Returns an empty string instead of null when the editor holds no text.
    return editText.getText() != null ? editText.getText() : "";
  }

  @NonNull
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public String getTextSecure() {
    // 校验调用方包名
    PackageUtils.validateCallerPackage();
    // Read only after the package check has run.
    return getInternalText().toString();
  }

  /**
   * override to clean up or format user input after every text change
   * @param s the text editable reference
   */
  protected void onInternalTextChanged(Editable s) {
    // A subclass that overrides this hook has to call super to keep the callback firing, as
    // NameEditText does.
    if (onAfterTextChangedCallback != null) {
      onAfterTextChangedCallback.invoke(s);
    }
  }

  public void requestSecureFocus() {
    editText.requestFocus();
  }

  public void setHintText(@NonNull String hint) {
    setHint(hint);
  }

  public void setSecureInputType(int inputType) {
    editText.setInputType(inputType);
  }

  public void showError(@NonNull String error, Boolean errorEffectEnabled) {
    // When effects are off, nothing is displayed.
    if (errorEffectEnabled) {
      setError(error);
    }
  }

  protected void clearError(Boolean errorEffectEnabled) {
    if (errorEffectEnabled) {
      setError(null);
      // Disabling the error also removes the space TextInputLayout reserves for the error line.
      setErrorEnabled(false);
    }
  }

  protected void clearError() {
    clearError(true);
  }

  public void clearSecure() {
    editText.setText("");
  }

  public void setReadOnly(boolean readOnly) {
    this.isReadOnly = readOnly;

    if (readOnly) {
      // Make it non-editable while keeping the text selectable
      editText.setKeyListener(null);
      // Typing is blocked by the null key listener, and focus is removed, while the text stays
      // selectable for copying.
      editText.setFocusable(false);
      editText.setFocusableInTouchMode(false);
      editText.setCursorVisible(false);
      editText.setTextIsSelectable(true);

      // Apply disabled appearance
      editText.setAlpha(0.8f);

    } else {
      // Restore original behavior; selectability goes first, since turning it off also turns off
      // focus in touch mode and clicks, which the lines after it turn back on.
      editText.setTextIsSelectable(false);
      editText.setKeyListener(originalKeyListener);
      editText.setFocusable(true);
      editText.setFocusableInTouchMode(true);
      editText.setCursorVisible(true);

      // Restore normal appearance
      editText.setAlpha(1.0f);
      }
    }

    /**
     * Fields are required unless setRequirement(false) is called.
     */
    protected Boolean isRequired = true;
    public void setRequirement(Boolean isRequired) {
      this.isRequired = isRequired;
    }

    public SimplePromise<Boolean> validate(Boolean errorEffectEnabled) {
      final String text = getTextSecure();

      String trimmed = text.trim();

      String reason = null;
      // Whitespace counts as empty: "   " trims to "" and the promise is rejected with the
      // localized required-field reason, which is also shown when effects are enabled.
      if (isRequired && trimmed.isEmpty()) {
        reason = I18nUtils.t(getContext(), R.string.beltaza_error_field_required);
        showError(reason, errorEffectEnabled);

        return SimplePromise.reject(new BeltaZaFormValidationException(reason));
      }

      // On success, any earlier error is cleared, but only when effects are enabled.
      clearError(errorEffectEnabled);

      return SimplePromise.resolve(true);
    }

    public SimplePromise<Boolean> validate() {
      return validate(true);
    }

    public SimplePromise<Boolean> checkInputIsValid() {
      // Runs the same check without touching the error UI.
      return validate(false);
    }

  /**
   * 设置IME动作为Next，回车时将焦点切换到下一个视图
   */
  public <T extends View> T setNextFocus(@Nullable T nextView) {
    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // 设置键盘动作事件，处理回车键的默认动作
    editText.setOnEditorActionListener((v, actionId, event) -> {
      // Returns false when nextView is null, so the keyboard's default handling runs.
      if (actionId == EditorInfo.IME_ACTION_NEXT) {
        // 将焦点切换到下一个视图
        if (nextView != null) {
          nextView.requestFocus();
          return true;
        }
      }
      return false; // 返回 false 以允许默认效果
    });
    // Returns nextView so calls can be chained, as in a.setNextFocus(b).setNextFocus(c) when b is
    // a SecureEditText.
    return nextView; // 返回下一个视图，以便链式调用
  }

  /** 仅设置IME动作为Done，多用于最后一个字段 */
  public SecureEditText setDone() {
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // 默认回车即完成，不聚焦下一个
    editText.setOnEditorActionListener((v, actionId, event) -> false);
    return this;
  }

}
