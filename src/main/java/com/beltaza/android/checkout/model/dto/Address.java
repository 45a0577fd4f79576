/*
 * Name, phone and postal address fields exchanged as JSON. Fields without SerializedName, such as
 * country, state, city, district and email, use their Java names as keys.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class Address {
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("middle_name")
    public String middleName;
    @SerializedName("last_name")
    public String lastName;

    @SerializedName("area_code")
    public String areaCode;
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("address_line1")
    public String addressLine1;
    @SerializedName("address_line2")
    public String addressLine2;
    public String country;
    public String state;
    public String city;
    public String district;
    @SerializedName("postal_code")
    public String postalCode;
    public String email;
}
