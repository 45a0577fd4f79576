/*
 * Payment data returned for a checkout, holding a generic payload or URL, or the fields of a
 * WeChat app payment request. The WeChat keys keep the mixed casing of the JSON.
 * toWeChatPayReqModel copies them one-to-one into the SDK's PayReq, mapping timestamp to timeStamp
 * and paySign to sign.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class CheckoutPaymentData {
    @SerializedName("payment_data")
    public String paymentData;
    @SerializedName("payment_url")
    public String paymentUrl;

    @SerializedName("appId")
    public String appId;
    @SerializedName("partnerid")
    public String partnerId;
    @SerializedName("prepayid")
    public String prepayId;
    @SerializedName("package")
    public String packageValue;
    @SerializedName("nonceStr")
    public String nonceStr;
    @SerializedName("timeStamp")
    public String timestamp;
    @SerializedName("paySign")
    public String paySign;

    public PayReq toWeChatPayReqModel() {
        PayReq q = new PayReq();
        q.appId = this.appId;
        q.partnerId = this.partnerId;
        q.prepayId = this.prepayId;
        q.packageValue = this.packageValue;
        q.nonceStr = this.nonceStr;
        q.timeStamp = this.timestamp;
        q.sign = this.paySign;
        return q;
    }
}
