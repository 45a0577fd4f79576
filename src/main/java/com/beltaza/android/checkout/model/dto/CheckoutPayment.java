/*
 * Payment request body for one checkout attempt, with fields for cards, tokens, IBAN and returned
 * payment data. Two factories fill it: one encrypts card form input, the other carries only a
 * payment method name.
 */
package com.beltaza.android.checkout.model.dto;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.utils.ExpiryDateParser;
import com.beltaza.android.utils.sec.CardEncryptor;

public class CheckoutPayment {
    @SerializedName("payment_method")
    public String paymentMethod;
    @SerializedName("token_data")
    public String tokenData;
    public String token;
    @SerializedName("store_payment_method")
    public Boolean storePaymentMethod;

    public String iban;

    @SerializedName("card_no")
    public String cardNo;
    @SerializedName("exp_year")
    public String expYear;
    @SerializedName("exp_month")
    public String expMonth;
    public String cvv;
    @SerializedName("holder_name")
    public String holderName;
    @SerializedName("holder_email")
    public String holderEmail;

    @SerializedName("payment_data")
    public CheckoutPaymentData paymentData;

    @NonNull
    public static CheckoutPayment from(CardPaymentInfo i, CardEncryptor cardEncryptor) {
        CheckoutPayment c = new CheckoutPayment();
        // Without an encryptor the result is an empty payment with no method and no card field set
        // at all.
        if (cardEncryptor == null) {
            return c;
        }
        // The expiry is split into month and year strings, and each is encrypted separately, like
        // the number, CVV and holder name.
        ExpiryDateParser.ExpiryDate expDate = ExpiryDateParser.parse(i.expiryDate);
        c.cardNo = cardEncryptor.encrypt(i.cardNumber);
        c.cvv = cardEncryptor.encrypt(i.cvv);
        c.expMonth = cardEncryptor.encrypt(expDate.getExpiryMonthString());
        c.expYear = cardEncryptor.encrypt(expDate.getExpiryYearString());
        c.holderName = cardEncryptor.encrypt(i.cardholderName);
        // paymentMethod here is the brand code derived from the card number, not a
        // PaymentMethodName value; the email is not copied into holderEmail.
        c.paymentMethod = i.getCardBrand().code;
        return c;
    }

    @NonNull
    public static CheckoutPayment from(@NonNull PaymentMethodName methodName) {
        CheckoutPayment c = new CheckoutPayment();
        c.paymentMethod = methodName.toString();
        return c;
    }
}
