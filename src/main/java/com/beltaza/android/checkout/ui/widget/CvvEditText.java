/*
 * Keeps a security code field limited to digits and at most four of them, and validates it as
 * three or four digits when the field loses focus. Each edit strips non-digits, truncates the
 * text, writes it back and moves the caret to the end, guarded by isFormatting so the write-back
 * does not re-enter. rawValue mirrors the shown digits for package-level readers.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.method.DigitsKeyListener;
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

import java.util.regex.Pattern;

public final class CvvEditText extends SecureEditText {

    public static final String TAG = "CvvEditText";

    private static final int MAX_LENGTH = 4;
    /**
     * Accepts exactly 3 or 4 digits, so "12" and "12345" both fail.
     */
    private static final Pattern CVV_PATTERN = Pattern.compile("^\\d{3,4}$");

    /** Digits currently entered. */
    @NonNull
    private String rawValue = "";
    private boolean isFormatting;

    public CvvEditText(@NonNull Context context) {
        super(context);
        init();
    }

    public CvvEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSecureInputType(InputType.TYPE_CLASS_NUMBER);

        getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            Monitor.monitor.recordUserAction(
                    hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur,
                    new JsonObject().fluentPut("name", "CvvEditText")
            );

            // An empty field never shows an error on focus or blur.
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
        if (isFormatting) {
            return;
        }

        // Set before s.replace, because that replace fires this callback again.
        isFormatting = true;

        String digits = s.toString().replaceAll("\\D", "");

        if (digits.length() > MAX_LENGTH) {
            digits = digits.substring(0, MAX_LENGTH);
        }

        s.replace(0, s.length(), digits);
        rawValue = digits;

        // The caret always goes to the end, so an edit in the middle moves it there.
        Selection.setSelection(getEditText().getText(), digits.length());

        super.onInternalTextChanged(s);
        isFormatting = false;
    }

    @NonNull
    String getRawValue() {
        return rawValue;
    }

    @Override
    public SimplePromise<Boolean> validate(Boolean errorEffectEnabled) {
        return super.validate(errorEffectEnabled).thenAsync(b -> {
            // Checks the shown text, which after formatting equals rawValue. A null Editable is
            // treated as empty and fails the pattern.
            Editable editable = getEditText().getText();
            String value = editable != null ? editable.toString() : "";

            String reason = null;
            if (!CVV_PATTERN.matcher(value).matches()) {
                reason = I18nUtils.t(getContext(), R.string.beltaza_error_cvv_format);
                showError(reason, errorEffectEnabled);
                return SimplePromise.reject(new BeltaZaFormValidationException(reason));
            } else {
                clearError(errorEffectEnabled);
                return SimplePromise.resolve(true);
            }
        });
    }
}
