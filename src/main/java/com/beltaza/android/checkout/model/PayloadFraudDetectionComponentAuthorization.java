/*
 * Request payload that carries a single channel code, built through from.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;

public class PayloadFraudDetectionComponentAuthorization extends PayloadBase {
    @SerializedName("channel")
    public ChannelCode channel;

    /**
     * Copies the channel as given; null is accepted and leaves channel null in the serialized
     * payload.
     */
    public static PayloadFraudDetectionComponentAuthorization from(ChannelCode channel) {
        PayloadFraudDetectionComponentAuthorization result = new PayloadFraudDetectionComponentAuthorization();
        result.channel = channel;
        return result;
    }
}
