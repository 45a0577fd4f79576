/*
 * Names the parts of a postal address form, from street lines and post code to country, province
 * and city.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 地址项
 */
public enum AddressItem {
    /**
     * 街道1
     */
    ADDRESS_1,

    /**
     * 街道2
     */
    ADDRESS_2,

    /**
     * 邮编
     */
    POST_CODE,

    /**
     * 区域
     */
    AREA,

    /**
     * 国家
     */
    COUNTRY,

    /**
     * 省份
     */
    PROVINCE,

    /**
     * 市
     */
    CITY,

    /**
     * 未知
     */
    UNKNOWN
    ;

    /**
     * Parses a string through EnumUtils and passes UNKNOWN as the fallback for values that don't
     * resolve to a constant.
     */
    public static AddressItem from(String value) {
        return EnumUtils.from(AddressItem.class, value, UNKNOWN);
    }
}
