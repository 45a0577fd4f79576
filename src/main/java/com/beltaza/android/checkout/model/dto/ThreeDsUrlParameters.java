/*
 * Wraps the "signature" string carried as a 3-D Secure URL parameter.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * URL参数
 */
public class ThreeDsUrlParameters {
    @SerializedName("signature")
    public String signature;
}
