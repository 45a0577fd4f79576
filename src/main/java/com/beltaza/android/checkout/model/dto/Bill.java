/*
 * Billing address sent with a payment, built from one of three sources. The card form version
 * copies only the email, and the JsonObject version reads the keys listed in FieldName. The Google
 * Pay version maps the wallet's billing address onto Address fields.
 */
package com.beltaza.android.checkout.model.dto;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.utils.gson.JsonObject;

public class Bill extends Address {
    @SerializedName("billing_address_collection")
    public String billingAddressCollection;

    public static Bill from(CardPaymentInfo i) {
        Bill b = new Bill();
        b.email = i.email;
        return b;
    }

    /**
     * Key names read by from(JsonObject); they equal the SerializedName keys used by Address for
     * the same fields.
     */
    public static final class FieldName {
        public static final String EMAIL = "email";
        public static final String ADDRESS_LINE1 = "address_line1";
        public static final String ADDRESS_LINE2 = "address_line2";
        public static final String DISTRICT = "district";
        public static final String STATE = "state";
        public static final String CITY = "city";
        public static final String POSTAL_CODE = "postal_code";
        public static final String COUNTRY = "country";
    }

    /**
     * Sets only the eight FieldName keys; names, phone, area code and billingAddressCollection
     * stay null.
     */
    public static Bill from(JsonObject o) {
        Bill b = new Bill();
        b.addressLine1 = o.getString(FieldName.ADDRESS_LINE1);
        b.addressLine2 = o.getString(FieldName.ADDRESS_LINE2);
        b.city = o.getString(FieldName.CITY);
        b.country = o.getString(FieldName.COUNTRY);
        b.district = o.getString(FieldName.DISTRICT);
        b.email = o.getString(FieldName.EMAIL);
        b.postalCode = o.getString(FieldName.POSTAL_CODE);
        b.state = o.getString(FieldName.STATE);
        return b;
    }

    public static Bill from(@Nullable GooglePaymentData d) {
        Bill b = new Bill();
        // A null input gives an empty Bill rather than null, and the email is copied even when no
        // billing address came back.
        if (d == null) {
            return b;
        }
        b.email = d.email;
        GooglePaymentData.Address billAddress = null;
        if (d.paymentMethodData != null && d.paymentMethodData.info != null) {
            billAddress = d.paymentMethodData.info.billingAddress;
        }
        if (billAddress == null) {
            return b;
        }
        // The wallet gives one full name, stored in firstName; middleName and lastName stay null.
        b.firstName = billAddress.name;
        b.addressLine1 = billAddress.address1;
        // address2 and address3 are joined into one line. "Apt 4" and null give "Apt 4 ", trimmed
        // to "Apt 4"; two nulls give " ", trimmed to empty and stored as null.
        String addr2 = billAddress.address2 == null ? "" : billAddress.address2;
        String addr3 = billAddress.address3 == null ? "" : billAddress.address3;
        String line2 = (addr2 + " " + addr3).trim();
        b.addressLine2 = line2.isEmpty() ? null : line2;
        b.country = billAddress.countryCode;
        b.state = billAddress.administrativeArea;
        b.city = billAddress.locality;
        b.postalCode = billAddress.postalCode;
        b.phoneNumber = billAddress.phoneNumber;
        return b;
    }
}
