/*
 * Mirrors the JSON of a Google Pay PaymentData response in nested classes that are filled by field
 * name. from(PaymentData) turns the wallet object into JSON and parses it with Json.parseObject.
 * getTokenDataSafe then digs the payment token out of the nested structure.
 */
package com.beltaza.android.checkout.model.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.wallet.PaymentData;
import com.beltaza.android.utils.gson.Json;

public class GooglePaymentData {
    /**
     * Fields here and in the nested classes carry no SerializedName, so their names are what must
     * line up with the wallet JSON keys.
     */
    public Integer apiVersion;
    public Integer apiVersionMinor;
    public String email;
    public PaymentMethodData paymentMethodData;
    public Address shippingAddress;

    public static class PaymentMethodData {
        public String description;
        public String type;
        public Info info;
        public TokenizationData tokenizationData;
    }

    public static class Info {
        public String cardNetwork;
        public String cardDetails;
        public String cardFundingSource;
        public AssuranceDetails assuranceDetails;
        public Address billingAddress;
    }

    public static class AssuranceDetails {
        public Boolean accountVerified;
        public Boolean cardHolderAuthenticated;
    }

    /**
     * The wallet's own address shape, separate from the dto Address; Bill.from copies it across
     * field by field.
     */
    public static class Address {
        public String address1;
        public String address2;
        public String address3;
        public String administrativeArea;
        public String countryCode;
        public String locality;
        public String name;
        public String phoneNumber;
        public String postalCode;
        public String sortingCode;
    }

    public static class TokenizationData {
        public String type;
        public String token;
    }

    @NonNull
    public String getTokenDataSafe() {
        if (paymentMethodData == null) {
            return "";
        }
        if (paymentMethodData.tokenizationData == null) {
            return "";
        }
        if (paymentMethodData.tokenizationData.token == null) {
            return "";
        }
        return paymentMethodData.tokenizationData.token;
    }

    /**
     * Parses Google Pay payment data; returns an empty instance when the input is null,
     * blank or cannot be parsed.
     */
    @NonNull
    public static GooglePaymentData from(@Nullable PaymentData d) {
        GooglePaymentData g = new GooglePaymentData();
        // Both toJson and parsing run inside the try, so no error from either ever reaches the
        // caller.
        try {
            if (d == null) {
                return g;
            }
            String json = d.toJson();
            if (json.trim().isEmpty()) {
                return g;
            }
            return Json.parseObject(json, GooglePaymentData.class);
        } catch (Throwable e) {
            return g;
        }
    }
}
