/*
 * Holds the checkout session returned by the API, filled from snake_case JSON keys, and answers
 * questions about it for the payment screens. Every support check goes through
 * findSupportPaymentMethodByName. That method scans supportMethods.paymentMethods for an entry
 * whose value equals a PaymentMethodName's text, ignoring case. The Safe getters turn missing
 * nested objects into defaults, so callers need no null checks of their own: an empty
 * configuration, an empty card network list, a null logo or merchant name, or true for the show
 * flag.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.AmountBreakdown;
import com.beltaza.android.checkout.model.dto.CheckoutTheme;
import com.beltaza.android.checkout.model.dto.Goods;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.checkout.model.dto.PaymentConfig;
import com.beltaza.android.checkout.model.dto.PaymentMethod;
import com.beltaza.android.checkout.model.dto.PaymentMethodConfiguration;
import com.beltaza.android.checkout.model.dto.SessionInfoField;
import com.beltaza.android.checkout.model.dto.SupportMethods;
import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.model.dto.enums.PaymentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultComponentCheckoutApiSessionInfo {
    @SerializedName("session_id")
    public String sessionId;
    @SerializedName("merchant_id")
    public String merchantId;
    @SerializedName("member_id")
    public String memberId;
    @SerializedName("payment_type")
    public PaymentType paymentType;
    @SerializedName("product_code")
    public String productCode;
    @SerializedName("status")
    public CheckoutStatus status;
    @SerializedName("country")
    public String country;
    @SerializedName("locale")
    public String locale;
    @SerializedName("initiator")
    public String initiator;
    @SerializedName("session_mode")
    public String sessionMode;
    @SerializedName("expire_time")
    public String expireTime;
    @SerializedName("trans_id")
    public String transId;
    @SerializedName("return_url")
    public String returnUrl;
    @SerializedName("cancel_url")
    public String cancelUrl;
    @SerializedName("trans_amount")
    public Money transAmount;
    @SerializedName("amount_breakdown")
    public AmountBreakdown amountBreakdown;
    @SerializedName("goods")
    public List<Goods> goods;
    @SerializedName("field")
    public SessionInfoField field;
    @SerializedName("payment")
    public PaymentConfig payment;
    @SerializedName("theme")
    public CheckoutTheme theme;
    /**
     * Source for every support check below; when it or its paymentMethods list is null, every
     * method counts as unsupported.
     */
    @SerializedName("support_methods")
    public SupportMethods supportMethods;
    @SerializedName("pub_key")
    public String pubKey;

    public boolean isGooglePaySupported() {
        return findSupportPaymentMethodByName(PaymentMethodName.GOOGLE_PAY) != null;
    }

    public boolean isBankCardPaySupported() {
        return findSupportPaymentMethodByName(PaymentMethodName.BANKCARD) != null;
    }

    public boolean isAlipayPlusSupported() {
        return findSupportPaymentMethodByName(PaymentMethodName.ALIPAY_PLUS) != null;
    }

    public boolean isWeChatPaySupported() {
        return findSupportPaymentMethodByName(PaymentMethodName.WECHAT_PAY_GLOBAL) != null;
    }

    /**
     * True only when exactly one of BANKCARD, WECHAT_PAY_GLOBAL and ALIPAY_PLUS is supported, and
     * Google Pay is not counted. Google Pay plus bank card gives a count of 1 and returns true,
     * while bank card plus ALIPAY_PLUS gives 2 and returns false.
     */
    public boolean isOnlyOneOtherPaymentMethod() {
        return getOtherPaymentMethodsCount() == 1;
    }

    /**
     * The names counted by getOtherPaymentMethodsCount; adding or removing one here changes
     * isOnlyOneOtherPaymentMethod for every session.
     */
    public static final List<PaymentMethodName> otherPaymentMethods = Arrays.asList(
            PaymentMethodName.BANKCARD,
            PaymentMethodName.WECHAT_PAY_GLOBAL,
            PaymentMethodName.ALIPAY_PLUS
    );

    /**
     * Each name is looked up on its own, so a name listed twice in the session still counts once.
     */
    private int getOtherPaymentMethodsCount() {
        int result = 0;
        for (PaymentMethodName other : otherPaymentMethods) {
            PaymentMethod m = findSupportPaymentMethodByName(other);
            if (m != null) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns the first matching entry, so with duplicates the earlier entry's configuration wins.
     * A null value never matches because equalsIgnoreCase(null) is false.
     */
    private PaymentMethod findSupportPaymentMethodByName(PaymentMethodName name) {
        if (name == null) {
            return null;
        }
        if (supportMethods == null || supportMethods.paymentMethods == null) {
            return null;
        }
        for (PaymentMethod method : supportMethods.paymentMethods) {
            // match the method name case-insensitively
            if (name.toString().equalsIgnoreCase(method.value)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Never returns null from this side: a missing Google Pay entry gives a fresh, empty
     * PaymentMethodConfiguration, and otherwise the entry's getConfigurationSafe result is passed
     * through.
     */
    public PaymentMethodConfiguration getGooglePaymentMethodConfigurationSafe() {
        PaymentMethod paymentMethod = findSupportPaymentMethodByName(PaymentMethodName.GOOGLE_PAY);
        return paymentMethod == null ? new PaymentMethodConfiguration() : paymentMethod.getConfigurationSafe();
    }

    /**
     * theme takes precedence whenever it is present, even if its merchantName is null;
     * supportMethods.merchantName is read only when theme itself is null.
     */
    public String getMerchantNameSafe() {
        if (theme != null) {
            return theme.merchantName;
        }
        if (supportMethods != null) {
            return supportMethods.merchantName;
        }
        return null;
    }

    /**
     * Reads true when theme or its showBeltaZa flag is missing, so the result is false only when
     * the session explicitly sends false.
     */
    public boolean getThemeShowPoweredByBeltaZaSafe() {
        if (theme == null) {
            return true;
        }
        if (theme.showBeltaZa == null) {
            return true;
        }
        return theme.showBeltaZa;
    }

    public String getThemeLogoUrlSafe() {
        if (theme == null) {
            return null;
        }
        if (theme.logoIconUrl == null) {
            return null;
        }
        return theme.logoIconUrl;
    }

    /**
     * With no bank card entry the fresh empty list is returned. Otherwise the list comes from the
     * entry's getConfigurationSafe and getAllowedCardNetworkBrandsSafe.
     */
    public List<CardBrand> getBankcardAllowedCardNetworksSafe() {
        List<CardBrand> result = new ArrayList<>();
        PaymentMethod paymentMethod = findSupportPaymentMethodByName(PaymentMethodName.BANKCARD);
        if (paymentMethod == null) {
            return result;
        }
        PaymentMethodConfiguration conf = paymentMethod.getConfigurationSafe();
        return conf.getAllowedCardNetworkBrandsSafe();
    }
}
