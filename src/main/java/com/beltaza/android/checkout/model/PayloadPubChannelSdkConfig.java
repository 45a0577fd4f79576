/*
 * Request payload that lists channel codes, each wrapped as a ChannelCodeListItem.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.ChannelCodeListItem;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PayloadPubChannelSdkConfig extends PayloadBase {
    @SerializedName("channel_code_list")
    public List<ChannelCodeListItem> channelCodeList;

    public static PayloadPubChannelSdkConfig from(List<ChannelCode> channelCodes) {
        final PayloadPubChannelSdkConfig result = new PayloadPubChannelSdkConfig();
        // LinkedHashSet removes repeats while keeping first-seen order. Null entries are skipped,
        // and a null list gives an empty list. Example: [STRIPE, null, WORLD_PAY, STRIPE] becomes
        // [STRIPE, WORLD_PAY].
        final Set<ChannelCode> unique = new LinkedHashSet<>();
        if (channelCodes != null) {
            for (ChannelCode code : channelCodes) {
                if (code != null) {
                    unique.add(code);
                }
            }
        }
        // Sized to the unique count, so the list never needs to grow.
        final List<ChannelCodeListItem> channelCodeList = new ArrayList<>(unique.size());
        for (ChannelCode code : unique) {
            channelCodeList.add(ChannelCodeListItem.from(code));
        }
        result.channelCodeList = channelCodeList;
        return result;
    }
}
