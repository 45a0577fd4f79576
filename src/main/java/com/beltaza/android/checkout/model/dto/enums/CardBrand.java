/*
 * Recognises a card brand from a typed card number and supplies its display name, code, icon and
 * display order. Each constant pairs an optional prefix pattern, a list of allowed lengths and an
 * optional validator. fromCardNumber strips spaces and hyphens, keeps the brands that pass every
 * configured check, and picks the one with the lowest order. availableCardBrands lists the real
 * brands in that order, and from maps server strings to constants.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.EnumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public enum CardBrand {

    /**
     * The patterns accept partial prefixes such as {0,18}, so a number can match while it is still
     * being typed. fromCardNumber also demands a listed length, though, so only complete numbers
     * resolve to a brand.
     */
    VISA                ("Visa",             "VISA",              R.drawable.icon_cardbrand_visa,        Pattern.compile("^4[0-9]{0,18}$"),                               Arrays.asList(13, 16, 19),    1),
    MASTER_CARD         ("Mastercard",       "MASTER_CARD",       R.drawable.icon_cardbrand_mastercard,  Pattern.compile("^(5[1-5][0-9]{0,14}|2[2-7][0-9]{0,14})$"),      Collections.singletonList(16),2),
    JCB                 ("JCB",              "JCB",               R.drawable.icon_cardbrand_jcb,         Pattern.compile("^(352[8-9][0-9]{0,15}|35[4-8][0-9]{0,16})$"),   Arrays.asList(16, 19),        3),
    AMEX                ("American Express", "AMEX",              R.drawable.icon_cardbrand_ae,          Pattern.compile("^3[47][0-9]{0,13}$"),                            Collections.singletonList(15),6),
    DISCOVER            ("Discover",         "DISCOVER",          R.drawable.icon_cardbrand_discover,    Pattern.compile("^(?:6011|65\\d{0,2}|64[4-9]\\d?)\\d{0,12}"),     Collections.singletonList(16),4),
    DINERS_CLUB         ("Diners Club",      "DINERS_CLUB",       R.drawable.icon_cardbrand_dinersclub,  Pattern.compile("^3(?:0([0-5]|9)|[689]\\d?)\\d{0,11}"),           Arrays.asList(14, 16),        5),
    /**
     * China UnionPay has no pattern and relies entirely on luhnCheck, which itself requires a
     * leading "62" before it sums the digits.
     */
    CHINA_UNION_PAY     ("银联",             "CHINA_UNION_PAY",   R.drawable.icon_cardbrand_chinaunionpay, null,                                                           Arrays.asList(14, 15, 16, 17, 18, 19), 6, CardBrand::luhnCheck),
    /**
     * UNKNOWN has no pattern, no lengths and the largest order, so availableCardBrands and
     * fromCardNumber skip it explicitly.
     */
    UNKNOWN             ("Unknown",          "UNKNOWN",           R.drawable.icon_cardbrand_default,     null,                                                             Collections.emptyList(),      Integer.MAX_VALUE),
    ;

    /**
     * Matches either "62" plus 14 to 17 digits (16 to 19 in total), or a grouped form of 6, 4, 4
     * and 1 to 7 digits. In the grouped form the \2 backreference forces every separator to match
     * the first one: a space, a hyphen, or none.
     */
    private static final Pattern LUHN_REGEX = Pattern.compile(
        "^(62[0-9]{14,17})$" +
        "|^(62[0-9]{4}([ -]?)[0-9]{4}\\2[0-9]{4}\\2[0-9]{1,7})$"
    );


    /**
     * Display label, separate from the enum's built-in name(), which still returns the constant
     * identifier.
     */
    public final String name;
    public final String code;
    public final int iconResourceId;
    public final Pattern pattern;
    public final List<Integer> lens;
    /**
     * A lower value wins in fromCardNumber and sorts first in availableCardBrands.
     */
    public final Integer order;
    public final Validator validator;

    CardBrand(String name, String code, int iconResourceId, Pattern pattern, List<Integer> lens, Integer order, Validator validator) {
        this.name = name;
        this.code = code;
        this.iconResourceId = iconResourceId;
        this.pattern = pattern;
        this.lens = lens;
        this.order = order;
        this.validator = validator;
    }

    CardBrand(String name, String code, int iconResourceId, Pattern pattern, List<Integer> lens, Integer order) {
        this(name, code, iconResourceId, pattern, lens, order, null);
    }

    /**
     * Uses find, not matches. DISCOVER and DINERS_CLUB have no closing $, so trailing characters
     * after a matching prefix still count as a match. A null number or a brand without a pattern
     * gives false.
     */
    public boolean matches(String cardNumber) {
        if(cardNumber == null){
            return false;
        }
        if (pattern == null) {
            return false;
        }
        return pattern.matcher(cardNumber).find();
    }

    /**
     * Counts characters as given, so separators count too; fromCardNumber therefore passes the
     * trimmed number.
     */
    public boolean isValidLength(String cardNumber) {
        return cardNumber != null && lens.contains(cardNumber.length());
    }

    /**
     * Applies the Luhn sum: from the rightmost digit, every second digit is doubled and reduced by
     * 9 if above 9. For "6200000000000005" the sum is 5 + 2 + (12 - 9) = 10, so the check passes.
     */
    public static boolean luhnCheck(String cardNumber) {
        if (cardNumber == null) {
            return false;
        }

        if (!LUHN_REGEX.matcher(cardNumber).matches()) {
            return false;
        }

        // The regex has already limited separators to a single consistent kind; removing
        // non-digits leaves only digits to sum.
        String cleanNum = cardNumber.replaceAll("\\D", "");
        int sum = 0;
        boolean isEven = false;
        for (int i = cleanNum.length() - 1; i >= 0; i--) {
            int digit = cleanNum.charAt(i) - '0';
            if (isEven) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            isEven = !isEven;
        }
        return sum % 10 == 0;
    }

    /**
     * Parses a server string such as an allowed network name, with UNKNOWN as the fallback passed
     * to EnumUtils.
     */
    public static CardBrand from(String value) {
        return EnumUtils.from(CardBrand.class, value, UNKNOWN);
    }

    /**
     * Null or empty input gives UNKNOWN. Because the order comparison is strict, a tie keeps the
     * brand declared earlier. For example, "6200 0000 0000 0005" passes only CHINA_UNION_PAY's
     * checks, while "4111111111111111" resolves to VISA through its pattern and length 16.
     */
    public static CardBrand fromCardNumber(String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) {
            return UNKNOWN;
        }

        // 去除空白和连字符
        String normalized = trimCardNumber(cardNumber);

        // 尝试匹配
        CardBrand bestMatch = UNKNOWN;
        for (CardBrand brand : CardBrand.values()) {
            if (brand == UNKNOWN) {
                continue;
            }

            // 卡号需同时满足正则、长度和校验器（各项未配置时视为通过）
            boolean isMatch = (brand.pattern == null || brand.matches(normalized))
                    && (brand.lens.isEmpty() || brand.isValidLength(normalized))
                    && (brand.validator == null || brand.validator.validate(normalized));
            if (!isMatch) {
                continue;
            }

            // 多个品牌匹配时取 order 最小者
            if (bestMatch == UNKNOWN || brand.order < bestMatch.order) {
                bestMatch = brand;
            }
        }

        return bestMatch;
    }

    /**
     * 返回可用的卡类型
     * @return 卡类型列表
     */
    public static List<CardBrand> availableCardBrands() {
        List<CardBrand> result = new ArrayList<>();
        for (CardBrand cb : values()) {
            if (cb == UNKNOWN) {
                continue;
            }
            result.add(cb);
        }
        // AMEX and CHINA_UNION_PAY share order 6. Collections.sort is stable, so AMEX stays ahead
        // of CHINA_UNION_PAY, as declared.
        Collections.sort(result, (o1, o2) -> Integer.compare(o1.order, o2.order));
        return result;
    }

    /**
     * Removes only whitespace and hyphens; any other character survives and then fails the
     * patterns or lengths. Callers must check for null first, as fromCardNumber does.
     */
    public static String trimCardNumber(String cardNumber) {
        return cardNumber.replaceAll("\\s|-", "");
    }

    /**
     * Returns a boxed Boolean, which fromCardNumber unboxes directly in its match test.
     */
    private interface Validator {
        Boolean validate(String cardNumber);
    }
}
