/*
 * Collects an email address in a SecureEditText and checks it against a simple pattern. init sets
 * the email input type and a focus listener that records each focus change, clears errors when the
 * text is blank, and runs validate on blur otherwise. validate skips every check for optional
 * fields, and for required ones chains the pattern test after the parent's own validation.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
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

import java.util.regex.Pattern;

/**
 * EmailEditText
 * <p>
 * A compact secure email input that extends {@link SecureEditText} with simple
 * format validation.
 * </p>
 *
 * <ul>
 *   <li><b>Input type:</b> email address (uses {@link InputType#TYPE_TEXT_VARIATION_EMAIL_ADDRESS})</li>
 *   <li><b>Validation:</b> only when required: non-empty (inherited) + regex format check</li>
 *   <li><b>Focus behavior:</b> when the user leaves the field and text is non-blank,
 *       validation is triggered automatically</li>
 * </ul>
 *
 * <p><b>i18n:</b> error messages are resolved via {@link I18nUtils#t(Context, int)} and should
 * be provided in your resources for supported locales.</p>
 */
public final class EmailEditText extends SecureEditText {
    /** Simple log tag for debugging. */
    public static final String TAG = "EmailEditText";

    /**
     * Email format validation regex.
     * Pattern breakdown:
     * <ul>
     *   <li>Start with allowed local-part chars (letters, digits, ., _, %, +, -)</li>
     *   <li>Single '@' separator</li>
     *   <li>Domain contains allowed chars and at least one dot (TLD)</li>
     *   <li>TLD must be 2+ letters (simple, widely compatible heuristic)</li>
     * </ul>
     * This is not RFC-complete, but is resilient and common for UI validation.
     */
    private static final Pattern EMAIL_REG = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");

    /** Programmatic constructor. */
    public EmailEditText(@NonNull Context context) {
        super(context);
        init();
    }

    /** Inflation constructor (attrs-based). */
    public EmailEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Configures the email input type and hooks focus-based validation.
     */
    private void init() {
        this.setSecureInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Validate on focus loss; clear errors when empty
        this.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            // Logged under the fixed TAG, with no field name.
            Monitor.monitor.recordUserAction(
                    hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur,
                    new JsonObject().fluentPut("name", TAG));

            // Blank text clears the error on both focus and blur; with text present, gaining focus
            // leaves an existing error in place until the next blur.
            if (this.getTextSecure().trim().isEmpty()) {
                clearError();
                return;
            }
            if (!hasFocus) {
                validate();
            }
        });
    }

    /**
     * Validates both generic non-empty rule (from {@link SecureEditText}) and an email
     * format check. Not-required fields always pass.
     *
     * @param enableErrorApply when false, merely reports validity without touching UI state
     * @return a promise resolved with {@code true} if both checks pass, otherwise rejected
     */
    @Override
    public SimplePromise<Boolean> validate(Boolean enableErrorApply) {
        // An optional field resolves true even for malformed text such as abc, and its error
        // visuals are left untouched.
        if(!this.isRequired) return SimplePromise.resolve(true);

        // The pattern test is chained through thenAsync on the parent's promise; the parent's
        // result value b is not used.
        return super.validate(enableErrorApply)
                .thenAsync(b -> {
                    final String text = this.getTextSecure().trim();
                    boolean isValid = EMAIL_REG.matcher(text).matches();
                    String errorMessage = null;

                    if(!isValid) {
                        errorMessage = I18nUtils.t(this.getContext(), R.string.beltaza_error_email_format);
                        this.showError(errorMessage, enableErrorApply);
                        // The same localized message is shown when enabled and is carried in the
                        // rejection.
                        return SimplePromise.reject( new BeltaZaFormValidationException(errorMessage) );
                    }

                    this.clearError(enableErrorApply);

                    return SimplePromise.resolve(true);
                });
    }
}
