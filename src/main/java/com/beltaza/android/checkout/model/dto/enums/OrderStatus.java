/*
 * Order states, including two 3-D Secure stages, parsed from server strings with an UNKNOWN
 * fallback.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 订单状态
 */
public enum OrderStatus {
    PROCESSING,
    SUCCESS,
    FAILURE,
    AUTHORIZED,
    IN_THREED,
    IN_PREVIOUS_THREED,
    UNKNOWN;

    /**
     * True for every status except IN_THREED and IN_PREVIOUS_THREED, including UNKNOWN and
     * PROCESSING.
     */
    public boolean isNot3dsStatus() {
        return this != IN_THREED && this != IN_PREVIOUS_THREED;
    }

    public static OrderStatus from(String value) {
        return EnumUtils.from(OrderStatus.class, value, UNKNOWN);
    }
}
