/*
 * Formats card expiry input as MM/YY while the user types, and validates it on blur.
 * onInternalTextChanged strips non-digits, keeps four, builds the display text with formatExpiry,
 * replaces the whole text, places the caret, and caches the digits in rawValue and the display in
 * lastFormatted. Those caches let the next edit tell a deleted slash from new input, and rawValue
 * also drives the focus listener. validate chains a strict pattern check and an expiry comparison
 * against the device calendar after the parent's validation.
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

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * ExpiryDateEditText
 * <p>
 * A compact secure expiry input that extends {@link SecureEditText} with simple
 * formatting and validation rules for <code>MM/YY</code> card expiry dates.
 * </p>
 *
 * <ul>
 *   <li><b>Input type:</b> numeric (uses {@link InputType#TYPE_CLASS_NUMBER})</li>
 *   <li><b>Formatting:</b> typing a number will automatically insert a slash after the month (e.g. <code>1225</code> → <code>12/25</code>)</li>
 *   <li><b>Constraints:</b> digit-only input via {@link DigitsKeyListener} allowing <code>0123456789/</code></li>
 *   <li><b>Validation:</b> non-empty (inherited) + proper <code>MM/YY</code> format + not expired</li>
 *   <li><b>Focus behavior:</b> when the user leaves the field and text is non-blank,
 *       validation is triggered automatically</li>
 * </ul>
 *
 * <p><b>i18n:</b> error messages are resolved via {@link I18nUtils#t(Context, int)}.
 * Ensure the strings exist in resources for all supported locales.</p>
 */
public final class ExpiryDateEditText extends SecureEditText {

    /** Simple log tag for debugging. */
    public static final String TAG = "ExpiryDateEditText";

    // Internal state to coordinate TextWatcher reentrancy and formatting
    private boolean isFormatting;
    /**
     * Digits of the last formatted text; compared with the next edit's digits to detect that only
     * the slash was erased.
     */
    private String rawValue = "";
    /**
     * Last display text; a trailing slash here, together with new text that has no slash, marks a
     * backspace over the separator.
     */
    private String lastFormatted = "";

    /**
     * Regex pattern for strict validation of <code>MM/YY</code>:
     * <ul>
     *   <li><code>MM</code> = 01–12 (01–09, 10–12)</li>
     *   <li><code>/</code> separator required</li>
     *   <li><code>YY</code> = exactly two digits (00–99)</li>
     * </ul>
     */
    private static final Pattern EXPIRY_PATTERN = Pattern.compile("^(0[1-9]|1[0-2])/\\d{2}$");

    /** Programmatic constructor. */
    public ExpiryDateEditText(@NonNull Context context) {
        super(context);
        init();
    }

    /** Inflation constructor (attrs-based). */
    public ExpiryDateEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Configures IME type (numeric) and digit-only key listener that also allows typing of "/".
     * Also hooks focus-based validation.
     */
    private void init() {
        this.setSecureInputType(InputType.TYPE_CLASS_NUMBER);
        // Set after the input type, so digits plus the slash character are accepted.
        this.getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789/"));

        // Validate on focus loss; clear errors on focus and when empty
        this.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            Monitor.monitor.recordUserAction(
                    hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur,
                    new JsonObject().fluentPut("name", TAG));

            // Emptiness is judged by the cached digits, not by the visible text, so text with no
            // digits counts as empty.
            if (rawValue.isEmpty()) {
                clearError();
            }
            else {
                if(!hasFocus) {
                    validate();
                }
                else {
                    // Gaining focus with text clears the error, so the user edits without a stale
                    // message.
                    clearError();
                }
            }
        });
    }

    /**
     * Reformats the user text to <code>MM/YY</code> automatically as they type.
     * <ul>
     *   <li>Non-digits are stripped; at most four digits are kept.</li>
     *   <li>Inserts a "/" after the month.</li>
     *   <li>Caches the raw digits for later validation or usage.</li>
     * </ul>
     */
    @Override
    protected void onInternalTextChanged(Editable s) {
        // s.replace below fires the text-change path again; the flag makes that nested call return
        // at once, so formatting does not loop.
        if (isFormatting) return;
        isFormatting = true;

        String userText = s.toString();
        String raw = userText.replaceAll("\\D", ""); // strip non-digits

        // Example: pasting 123456 keeps 1234, shown as 12/34.
        if (raw.length() > 4) raw = raw.substring(0, 4);

        boolean allowOneZero = true;
        // Example: the field shows 12/ and the user deletes the slash, leaving 12. The digits
        // equal the cached 12 and the old text ended with a slash, so the month is shown without
        // the slash and the next backspace can remove a digit. Otherwise the slash would be added
        // back on every deletion.
        if (raw.length() == 2 && rawValue.equals(raw) && lastFormatted.endsWith("/") && !userText.contains("/")) {
            allowOneZero = false; // user is erasing the "/", keep the month without a trailing slash
        }

        String formatted = formatExpiry(raw, allowOneZero);

// Replace without triggering loops
        s.replace(0, s.length(), formatted);

// --- New cursor logic ---
        int pos = cursorPositionBefore;
        // Example: typing 5 into an empty field shows 05/ and the caret moves to 3, after the
        // slash; typing 1 shows 1 and the caret stays at 1.
        if (raw.length() == 1) {
            char d1 = raw.charAt(0);
            if (d1 >= '2') {
                // Auto '0' + '/' appended → caret at end
                pos = formatted.length();
            } else {
                // Single digit without zero → keep caret straight after first digit
                pos = 1;
            }
        } else if (cursorPositionBefore == 2 && formatted.length() > 2) {
            // '/' inserted before the caret → move caret past it
            pos += 1;
        } else if (cursorPositionBefore == 3) {
            // Caret right after the separator → advance by one
            pos += 1;
        }

// Guardrails
        if (pos > formatted.length()) pos = formatted.length();
        // Clamping keeps setSelection inside the new text, which formatting can shorten, for
        // example when extra digits are dropped.
        if (pos < 0) pos = 0;
        Selection.setSelection(this.getEditText().getText(), pos);

        // The parent's handler sees the formatted text, after the caret is placed and before the
        // caches are updated.
        super.onInternalTextChanged(s);

        // Caches are refreshed last, so the slash-erase check above compared against the previous
        // edit.
        rawValue = formatted.replaceAll("\\D", ""); // all digits
        lastFormatted = formatted;
        // Cleared last; the nested call triggered by replace has already returned at the flag
        // check.
        isFormatting = false;
    }

    /**
     * Formats a raw digit string into <code>MM/YY</code> progressively:
     * <ul>
     *   <li>1 digit → the digit, or "0" + digit + "/" when it is 2 or higher</li>
     *   <li>2+ digits → month (clamped) followed by "/" and the year digits</li>
     *   <li>Trailing slash is optional to allow natural backspacing</li>
     * </ul>
     *
     * @param digits       raw numeric input (0–9 only)
     * @param allowOneZero whether a month of exactly two digits gets a trailing "/"
     * @return a progressively formatted expiry string
     */
    private String formatExpiry(String digits, boolean allowOneZero) {
        if (digits.isEmpty()) return "";
        if (digits.length() == 1) {
            char d1 = digits.charAt(0);
            if (d1 >= '2') {
                // Example: 7 becomes 07/ at once, since no two-digit month starts with 7.
                return "0" + d1 + "/"; // auto-insert 0 and slash if first digit >= 2
            }
            // 0 or 1 waits for a second digit, since either can begin a month from 01 to 12.
            return String.valueOf(d1);
        }

        char m1 = digits.charAt(0);
        char m2 = digits.charAt(1);

        String month;
        if (m1 == '0') {
            // Any second digit is kept after 0, so 00 passes through here and is rejected later by
            // the pattern in validate.
            int secondDigit = Math.min(m2 - '0', 9);
            month = m1 + String.valueOf(secondDigit);
        } else if (m1 == '1') {
            // After 1 the second digit is capped at 2: typing 19 becomes 12.
            int secondDigit = Math.min(m2 - '0', 2);
            month = m1 + String.valueOf(secondDigit);
        } else {
            // Reached only when two or more digits start with 2 to 9, as with pasted input; the
            // month becomes 0 followed by the first digit.
            month = "0" + m1;
        }

        if (digits.length() > 2) {
            String year = digits.substring(2);
            // Year digits are appended as entered, one or two of them.
            return month + "/" + year;
        }

        // allowOneZero false drops the slash after a two-digit month, used when the user has just
        // deleted it.
        return allowOneZero ? month + "/" : month;
    }

    // Gives access to the raw digits
    @NonNull
    String getRawValue() { return rawValue; }

    /**
     * Validates both generic non-empty rule (from {@link SecureEditText}) and specific
     * <code>MM/YY</code> format/expiry logic.
     *
     * @param enableErrorApply when false, merely reports validity without touching UI state
     * @return a promise resolved with {@code true} if both checks pass, otherwise rejected
     */
    @Override
    public SimplePromise<Boolean> validate(Boolean enableErrorApply) {

        // The format and expiry checks are chained after the parent's validation through
        // thenAsync, and they read the visible text, not rawValue.
        return super.validate(enableErrorApply)
                .thenAsync(b -> {
                    Editable editable = this.getEditText().getText();
                    String expiryValue = (editable != null) ? editable.toString() : "";

                    // Strict format check
                    boolean isValid = EXPIRY_PATTERN.matcher(expiryValue).matches();
                    String errorMessage = null;

                    if(!isValid) {
                        errorMessage = I18nUtils.t(this.getContext(), R.string.beltaza_error_expiry_date_format);
                        this.showError(errorMessage, enableErrorApply);
                        return SimplePromise.reject( new BeltaZaFormValidationException(errorMessage) );
                    }

                    // Expiration check
                    String[] parts = expiryValue.split("/");
                    int month = Integer.parseInt(parts[0]);
                    // Two-digit years map to 2000 through 2099, so 99 means 2099.
                    int year = 2000 + Integer.parseInt(parts[1]); // assumes 20xx range

                    Calendar now = Calendar.getInstance();
                    int currentYear = now.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, hence the +1 to compare with a month from 1 to
                    // 12.
                    int currentMonth = now.get(Calendar.MONTH) + 1;

                    // A month equal to the current month of the current year passes; only earlier
                    // months or years fail.
                    if (year < currentYear || (year == currentYear && month < currentMonth)) {
                        errorMessage = I18nUtils.t(this.getContext(), R.string.beltaza_error_expiry_date_expired);
                        this.showError(errorMessage, enableErrorApply);
                        return SimplePromise.reject( new BeltaZaFormValidationException(errorMessage) );
                    }

                    this.clearError(enableErrorApply);

                    return SimplePromise.resolve(true);
                });
    }
}
