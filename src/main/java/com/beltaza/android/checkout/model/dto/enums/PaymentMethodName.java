/*
 * Payment method identifiers: bank card, Google Pay, Alipay+ and WeChat Pay global, plus UNKNOWN
 * for anything unrecognised.
 */
package com.beltaza.android.checkout.model.dto.enums;

import com.beltaza.android.utils.EnumUtils;

/**
 * 支付方式
 */
public enum PaymentMethodName {
    /**
     * 银行卡
     */
    BANKCARD,

    /**
     * 谷歌支付
     */
    GOOGLE_PAY,

    /**
     * 支付宝+
     */
    ALIPAY_PLUS,

    /**
     * 微信支付（全球）
     */
    WECHAT_PAY_GLOBAL,

    /**
     * 未知
     */
    UNKNOWN;

    /**
     * Delegates to EnumUtils and passes UNKNOWN as the fallback constant.
     */
    public static PaymentMethodName from(String value) {
        return EnumUtils.from(PaymentMethodName.class, value, UNKNOWN);
    }
}
