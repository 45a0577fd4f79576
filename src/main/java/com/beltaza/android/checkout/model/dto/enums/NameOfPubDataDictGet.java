/*
 * Selects which public data dictionary to request; only COUNTRY is defined besides UNKNOWN.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 获取公共数据方式
 */
public enum NameOfPubDataDictGet {
    /**
     * 国家
     */
    COUNTRY,

    /**
     * 未知
     */
    UNKNOWN;

    /**
     * Delegates to EnumUtils with UNKNOWN as the fallback.
     */
    public static NameOfPubDataDictGet from(String value) {
        return EnumUtils.from(NameOfPubDataDictGet.class, value, UNKNOWN);
    }
}
