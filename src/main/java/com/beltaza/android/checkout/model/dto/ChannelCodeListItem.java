/*
 * Wraps one ChannelCode under the channel_code key, so a list of them serialises as objects rather
 * than bare codes.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;

public class ChannelCodeListItem {
    @SerializedName("channel_code")
    public ChannelCode channelCode;

    public static ChannelCodeListItem from(ChannelCode channelCode) {
        ChannelCodeListItem result = new ChannelCodeListItem();
        result.channelCode = channelCode;
        return result;
    }
}
