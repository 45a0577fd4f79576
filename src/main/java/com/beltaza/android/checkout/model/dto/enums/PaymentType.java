/*
 * Distinguishes recurring from one-off purchase payments, with UNKNOWN as the parse fallback.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 付款类型
 */
public enum PaymentType {
    RECURRING,
    PURCHASE,
    UNKNOWN;


    public static PaymentType from(String value) {
        return EnumUtils.from(PaymentType.class, value, UNKNOWN);
    }
}
