/*
 * Response of a checkout session payment, carrying order identity, status, amounts, card and
 * payment details, and any authentication step. The Safe getters turn missing values into fixed
 * defaults, so callers can branch without null checks on nested objects.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.AmountBreakdown;
import com.beltaza.android.checkout.model.dto.AuthenticationResult;
import com.beltaza.android.checkout.model.dto.CardInfo;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.CheckoutPaymentData;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.checkout.model.dto.PayInfo;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.OrderStatus;

public class ResultCheckoutApiSessionPayments {
    @SerializedName("merchant_id")
    public String merchantId;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("trans_amount")
    public Money transAmount;

    @SerializedName("payment_expire_time")
    public String paymentExpireTime;

    @SerializedName("status")
    public CheckoutStatus status;

    @SerializedName("order_status")
    public OrderStatus orderStatus;

    @SerializedName("error_code")
    public String errorCode;

    @SerializedName("error_description")
    public String errorDescription;

    @SerializedName("authentication_result")
    public AuthenticationResult authenticationResult;

    @SerializedName("amount_breakdown")
    public AmountBreakdown amountBreakdown;

    @SerializedName("payment_method")
    public String paymentMethod;

    @SerializedName("utc_finish_time")
    public String utcFinishTime;

    @SerializedName("pay_info")
    public PayInfo payInfo;

    @SerializedName("card_info")
    public CardInfo cardInfo;

    @SerializedName("payment")
    public CheckoutPayment payment;


    /**
     * Null when there is no authentication result, no URL or an empty URL; a URL of only
     * whitespace is still returned. A non-null result is always a string with at least one
     * character.
     */
    public String getAuthenticationUrlSafe() {
        if (authenticationResult == null) {
            return null;
        }
        if (authenticationResult.authenticationUrl == null) {
            return null;
        }
        if (authenticationResult.authenticationUrl.isEmpty()) {
            return null;
        }
        return authenticationResult.authenticationUrl;
    }

    public String getResponseErrorMsgSafe() {
        // Empty string, never null, when errorDescription is missing.
        String errMsg = "";
        if (errorDescription != null) {
            errMsg = errorDescription;
        }
        return errMsg;
    }

    public OrderStatus getOrderStatusSafe() {
        // A missing status maps to OrderStatus.UNKNOWN, so a switch or comparison on the result
        // never sees null.
        if (orderStatus == null) {
            return OrderStatus.UNKNOWN;
        }
        return orderStatus;
    }

    /**
     * Null if payment or its paymentData is missing; otherwise the nested object itself, not a
     * copy.
     */
    public CheckoutPaymentData getCheckoutPaymentDataSafe() {
        if (payment == null) {
            return null;
        }
        if (payment.paymentData == null) {
            return null;
        }
        return payment.paymentData;
    }
}
