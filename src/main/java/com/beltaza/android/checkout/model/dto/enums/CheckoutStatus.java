/*
 * Final checkout state reported for a payment: processing, expired, success or unknown.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 支付完成状态
 */
public enum CheckoutStatus {
    /**
     * 处理中
     */
    PROCESSING,

    /**
     * 已过期
     */
    EXPIRED,

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 未知
     */
    UNKNOWN;

    /**
     * Parses through EnumUtils and passes UNKNOWN as the fallback for unmatched strings.
     */
    public static CheckoutStatus from(String value) {
        return EnumUtils.from(CheckoutStatus.class, value, UNKNOWN);
    }
}
