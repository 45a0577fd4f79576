/*
 * Per-channel SDK settings, one nested object per channel under the stripe and world_pay keys. The
 * getters return an empty string when the channel object is absent, but pass through whatever the
 * nested field holds, which can still be null.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;

public class ResultPubChannelSdkConfig {
    @SerializedName("stripe")
    public StripeChannelSdkConfig stripe;
    @SerializedName("world_pay")
    public WorldPayChannelSdkConfig worldPay;

    public static final class StripeChannelSdkConfig {
        @SerializedName("public_key")
        public String publicKey;
    }

    public static final class WorldPayChannelSdkConfig {
        @SerializedName("channel")
        public ChannelCode channel;
        @SerializedName("auth_code")
        public String authCode;
        @SerializedName("expire_time")
        public String expireTime;
        @SerializedName("channel_collect_url")
        public String channelCollectUrl;
    }

    public String getStripePublicKey() {
        if (stripe == null) {
            return "";
        }
        return stripe.publicKey;
    }

    public String getWorldPayAuthCode() {
        if (worldPay == null) {
            return "";
        }
        return worldPay.authCode;
    }
}
