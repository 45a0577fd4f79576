/*
 * Turns a Gson-mapped amount into display text: it checks the fields, rounds to the currency's
 * fraction digits, groups the digits with China-locale separators, and then fills the symbol,
 * amount and currency placeholders in a template.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 货币
 */
public class Money {
    public double amount;
    public String currency;
    public String symbol;

    @SerializedName("default_fraction_digits")
    public int defaultFractionDigits;

    /**
     * A null or blank format falls back to the default template. For example, amount 1234.5 with 2
     * digits, symbol "$" and currency "USD" gives "$1,234.50 USD".
     */
    public String toPriceString(String format) {
        if (format == null || format.trim().isEmpty()) {
            format = "{symbol}{amount} {currency}";
        }

        // A blank symbol or currency, a digit count outside 0 to 6, or a NaN or infinite amount
        // returns an empty string instead of throwing.
        if (symbol == null || symbol.trim().isEmpty() || currency == null || currency.trim().isEmpty()
                || defaultFractionDigits < 0 || defaultFractionDigits > 6
                || Double.isNaN(amount) || Double.isInfinite(amount)) {
            return "";
        }

        // BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 rounds
        // HALF_UP to 2.68.
        BigDecimal bd = BigDecimal.valueOf(amount).setScale(defaultFractionDigits, RoundingMode.HALF_UP);
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.CHINA);
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(defaultFractionDigits);
        nf.setMaximumFractionDigits(defaultFractionDigits);
        String amountStr = nf.format(bd);
        return format.replace("{symbol}", symbol)
                .replace("{amount}", amountStr)
                .replace("{currency}", currency);
    }
}
