/*
 * Turns typed or pasted digits into a card number shown in groups of four separated by spaces,
 * while keeping a separate digits-only copy for lookup and validation. Every edit passes through
 * onInternalTextChanged, which strips separators, treats a backspace over a space as deleting the
 * digit before it, caps the length, rewrites the field and puts the caret back after the same
 * number of digits. The digits-only copy drives the brand icon after each edit and the brand and
 * length checks in validate, which runs when the field loses focus. allowedCardBrands, when set,
 * limits both the icon and the accepted brands.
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
import androidx.annotation.RestrictTo;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.PackageUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaFormValidationException;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.List;

public final class CardNumberEditText extends SecureEditText {

    public static final String TAG = "CardNumberEditText";

    /**
     * Longest accepted run of digits; extra digits are cut off before formatting, so 20 typed
     * digits keep only the first 19.
     */
    private static final int MAX_DIGITS = 19;

    /** Raw digits without separators. */
    @NonNull
    private String rawCardNumber = "";
    /**
     * Set while this class rewrites the Editable, so the text-change callback that the rewrite
     * fires returns at once instead of formatting again.
     */
    private boolean isFormatting;
    @NonNull
    private String lastFormattedText = "";
    /**
     * Null means every brand is accepted; otherwise brands outside the list get the UNKNOWN icon
     * and fail validation.
     */
    private List<CardBrand> allowedCardBrands;

    public CardNumberEditText(@NonNull Context context) {
        super(context);
        init();
    }

    public CardNumberEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSecureInputType(InputType.TYPE_CLASS_NUMBER);
        setEndIconMode(END_ICON_CUSTOM);
        setEndIconDrawable(R.drawable.icon_cardbrand_default);
        setEndIconTintList(null);

        // Spaces are allowed alongside digits so text that already holds separators can be
        // entered; they are stripped again in onInternalTextChanged.
        getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789 "));

        getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            Monitor.monitor.recordUserAction(
                    hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur,
                    new JsonObject().fluentPut("name", "CardNumberEditText")
            );
            // An empty field clears any error on both focus and blur and is never validated here.
            if (rawCardNumber.isEmpty()) {
                clearError();
                return;
            }

            if (!hasFocus) {
                validate();
            }
        });
    }

    @Override
    protected void onInternalTextChanged(Editable s) {
        if (isFormatting) {
            return;
        }

        String previousText = lastFormattedText;
        String text = s.toString();
        int selectionEnd = getEditText() != null ? getEditText().getSelectionStart() : -1;
        if (selectionEnd < 0) {
            selectionEnd = 0;
        }
        if (selectionEnd > text.length()) {
            selectionEnd = text.length();
        }

        // The caret is tracked as a count of digits before it rather than a character index,
        // because adding or removing spaces shifts indexes but not digit counts.
        int digitsBeforeCursor = countDigits(text, selectionEnd);

        String digitsOnly = text.replaceAll("\\D", "");

        // Worked case: the previous text is "1234 5678" with the caret at 5, and backspace removes
        // the space. This gives "12345678", countDigits gives 4, index 3 is removed to give
        // "1235678", and the caret lands after 3 digits. Without this step the space would
        // reappear and the caret would not move.
        if (isBackspaceOnSeparator(previousText, text, cursorPositionBefore)) {
            int digitsBeforeCursorBefore = countDigits(previousText, cursorPositionBefore);
            if (digitsBeforeCursorBefore > 0 && digitsOnly.length() >= digitsBeforeCursorBefore) {
                digitsOnly = removeCharAt(digitsOnly, digitsBeforeCursorBefore - 1);
                digitsBeforeCursor = digitsBeforeCursorBefore - 1;
            }
        }

        if (digitsOnly.length() > MAX_DIGITS) {
            digitsOnly = digitsOnly.substring(0, MAX_DIGITS);
        }

        rawCardNumber = digitsOnly;

        String formatted = formatCardNumber(digitsOnly);

        // The field is rewritten only when the formatted form differs, which avoids an extra
        // replace and a second callback for input that is already formatted.
        if (!formatted.equals(text)) {
            isFormatting = true;

            Editable editable = getEditText().getText();
            if (editable != null) {
                editable.replace(0, editable.length(), formatted);

                // With caret count 4 in "1234 5678", cursorIndexFromDigitCount returns 5, so the
                // caret lands after the separator rather than before it.
                int newCursor = Math.min(digitsBeforeCursor, digitsOnly.length());
                newCursor = cursorIndexFromDigitCount(formatted, newCursor);
                Selection.setSelection(editable, newCursor);
                lastFormattedText = editable.toString();
            }

            isFormatting = false;
        }

        super.onInternalTextChanged(s);

        clearError();
        updateBrandIcon(rawCardNumber);

        if (getEditText() != null && getEditText().getText() != null) {
            // Stores the shown text so the next edit can compare against it when detecting a
            // backspace over a separator.
            lastFormattedText = getEditText().getText().toString();
        }
    }

    private void updateBrandIcon(String cardNumber) {
        setEndIconDrawable(CardBrand.fromCardNumber(cardNumber));
    }

    public void setEndIconDrawable(CardBrand cardBrand) {
        // A brand outside a non-null allowed list is shown with the UNKNOWN icon rather than its
        // own.
        if (allowedCardBrands != null && !allowedCardBrands.contains(cardBrand)) {
            setEndIconDrawable(CardBrand.UNKNOWN.iconResourceId);
            return;
        }
        setEndIconDrawable(cardBrand.iconResourceId);
    }

    /**
     * internal use.
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public String getCardNumber() {
        // PackageUtils.validateCallerPackage runs before the raw digits are returned.
        PackageUtils.validateCallerPackage();
        return rawCardNumber;
    }

    /**
     * Inserts a space after every 4 digits: "1234567890123456" → "1234 5678 9012 3456"
     */
    private String formatCardNumber(String digits) {
        // For 19 digits this gives "1234 5678 9012 3456 789"; a space goes before index 4, 8, 12
        // and 16, and never at the start or end.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /** Count ASCII digits in the first {@code end} characters ({@code end} is clamped to the text). */
    private static int countDigits(@NonNull CharSequence text, int end) {
        int count = 0;
        int safeEnd = Math.max(0, Math.min(end, text.length()));
        for (int i = 0; i < safeEnd; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                count++;
            }
        }
        return count;
    }

    /**
     * Map “N digits before cursor” in the digit-only layer to an index in {@code formatted}
     * (same insertions after every 4 digits).
     */
    private static int cursorIndexFromDigitCount(@NonNull String formatted, int digitsBeforeCursor) {
        // For a count of zero or less, returns index 0.
        if (digitsBeforeCursor <= 0) {
            return 0;
        }
        int digitsSeen = 0;
        // The loop goes one past the last index so that a count equal to all digits returns the
        // text length. If the digit is followed by a space, the position moves past it.
        for (int i = 0; i <= formatted.length(); i++) {
            if (digitsSeen == digitsBeforeCursor) {
                int pos = i;
                if (pos < formatted.length() && formatted.charAt(pos) == ' ') {
                    pos++;
                }
                return pos;
            }
            if (i == formatted.length()) {
                break;
            }
            char c = formatted.charAt(i);
            if (c >= '0' && c <= '9') {
                digitsSeen++;
            }
        }
        return formatted.length();
    }

    /**
     * True when the user pressed backspace and the deleted char was a space separator (not a digit).
     * {@code cursorBefore} is the caret index before the edit inside {@code previousText}.
     */
    private static boolean isBackspaceOnSeparator(@NonNull String previousText, @NonNull String currentText,
                                                  int cursorBefore) {
        if (previousText.isEmpty()) {
            return false;
        }
        if (cursorBefore <= 0 || cursorBefore > previousText.length()) {
            return false;
        }
        // Only a single removed character counts, so pasting, selecting a range or typing never
        // matches here.
        if (previousText.length() - currentText.length() != 1) {
            return false;
        }
        return previousText.charAt(cursorBefore - 1) == ' ';
    }

    private static String removeCharAt(@NonNull String s, int index) {
        if (index < 0 || index >= s.length()) {
            return s;
        }
        return s.substring(0, index) + s.substring(index + 1);
    }

    @Override
    public SimplePromise<Boolean> validate(Boolean errorEffectEnabled) {
        // Runs the brand checks once the base validation step has resolved. An UNKNOWN brand or a
        // length the brand does not accept gives the incomplete message. A known brand outside a
        // non-null allowed list gives the invalid message. Each rejection shows the error and
        // carries the same text in the exception.
        return super.validate(errorEffectEnabled).thenAsync(b -> {
            CardBrand brand = CardBrand.fromCardNumber(rawCardNumber);
            String reason = null;
            if (brand == CardBrand.UNKNOWN || !brand.isValidLength(rawCardNumber)) {
                reason = I18nUtils.t(getContext(), R.string.beltaza_error_card_number_incomplete);
                showError(reason, errorEffectEnabled);
                return SimplePromise.reject(new BeltaZaFormValidationException(reason));
            } else if (allowedCardBrands != null && !allowedCardBrands.contains(brand)) {
                reason = I18nUtils.t(getContext(), R.string.beltaza_error_card_number_invalid);
                showError(reason, errorEffectEnabled);
                return SimplePromise.reject(new BeltaZaFormValidationException(reason));
            }

            clearError(errorEffectEnabled);
            return SimplePromise.resolve(true);
        });
    }

    public void setAllowedCardNetworks(@NonNull List<CardBrand> cardBrands) {
        allowedCardBrands = cardBrands;
    }
}
