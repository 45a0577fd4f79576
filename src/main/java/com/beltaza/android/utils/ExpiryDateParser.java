/*
 * Parses a card expiry string into a month and a four-digit year. It returns null when the trimmed
 * input is not a two-digit month, optional non-digit separators, then a two- or four-digit year.
 */
package com.beltaza.android.utils;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExpiryDateParser {

    public static final class ExpiryDate {
        public final int expiryMonth;
        public final int expiryYear;

        public ExpiryDate(int expiryMonth, int expiryYear) {
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }

        public String getExpiryMonthString() {
            // Zero-pads the month to two digits, so month 3 becomes "03".
            return String.format(Locale.US, "%02d", expiryMonth);
        }

        public String getExpiryYearString() {
            return String.valueOf(expiryYear);
        }
    }

    /**
     * The month must be exactly two digits from 01 to 12, followed by any run of non-digits and
     * then exactly 2 or 4 digits. "12/25", "1225" and "12 / 2025" match; "3/25" and "12/025" do
     * not.
     */
    private static final Pattern EXPIRY_PATTERN =
            Pattern.compile("^(0[1-9]|1[0-2])\\D*(\\d{2}|\\d{4})$");

    @Nullable
    public static ExpiryDate parse(@Nullable String input) {
        if (input == null) {
            return null;
        }

        String normalized = input.trim();

        Matcher matcher = EXPIRY_PATTERN.matcher(normalized);
        if (!matcher.matches()) {
            return null;
        }

        int month = Integer.parseInt(matcher.group(1));
        int year = Integer.parseInt(matcher.group(2));

        // Two-digit years are read as 20YY, so "25" gives 2025; a four-digit year such as 2031 is
        // kept as written.
        if (year < 100) {
            year += 2000;
        }

        return new ExpiryDate(month, year);
    }
}
