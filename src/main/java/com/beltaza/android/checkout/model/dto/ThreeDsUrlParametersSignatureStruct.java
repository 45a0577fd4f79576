/*
 * Signature contents: the lowercase claims exp, iat, iss and jti map by field name, while the
 * capitalised keys need explicit SerializedName mappings. The Payload field nests the ACS details.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * 签名结构体
 */
public class ThreeDsUrlParametersSignatureStruct {
    public String exp;
    public String iat;
    public String iss;
    public String jti;
    @SerializedName("ObjectifyPayload")
    public Boolean objectifyPayload;
    @SerializedName("OrgUnitId")
    public String orgUnitId;
    @SerializedName("Payload")
    public ThreeDsUrlParametersSignatureStructPayload payload;
    @SerializedName("ReturnUrl")
    public String returnUrl;
}
