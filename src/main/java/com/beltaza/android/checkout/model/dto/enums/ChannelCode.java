/*
 * Payment channel codes, with UNKNOWN reserved for unrecognised values.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 渠道代码
 */
public enum ChannelCode {
    /**
     * Stripe
     */
    STRIPE,

    /**
     * Worldpay
     */
    WORLD_PAY,

    /**
     * 未知
     */
    UNKNOWN;


    /**
     * Delegates to EnumUtils and passes UNKNOWN as the fallback constant.
     */
    public static ChannelCode from(String value) {
        return EnumUtils.from(ChannelCode.class, value, UNKNOWN);
    }
}
