/*
 * Carries only the authentication_url value from a response.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

public class AuthenticationResult {
    @SerializedName("authentication_url")
    public String authenticationUrl;
}
