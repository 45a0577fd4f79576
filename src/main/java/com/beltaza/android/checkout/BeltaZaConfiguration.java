/*
 * Defines the merchant settings handed to BeltaZa.init. The merchant id and client key must be
 * implemented, while locale and the two wallet ids return null unless overridden. The KEY_
 * constants are the field names BeltaZaConf stores values under.
 */
package com.beltaza.android.checkout;

import androidx.annotation.Nullable;

public interface BeltaZaConfiguration {
    String KEY_GATEWAY_MERCHANT_ID = "gatewayMerchantId";
    String KEY_CLIENT_KEY = "clientKey";
    String KEY_LOCALE = "locale";
    String KEY_WECHAT_PAY_APP_ID = "weChatPayAppId";
    String KEY_ALIPAY_PLUS_ACQUIRER_ID = "alipayPlusAcquirerId";

    /**
     * <p>字段说明: </p>
     * <ul>
     * <li>网关商户号</li>
     * </ul>
     */
    String getGatewayMerchantId();

    /**
     * <p>字段说明: </p>
     * <ul>
     * <li>商户端的client key</li>
     * </ul>
     */
    String getClientKey();

    /**
     * <p>字段说明: </p>
     * <ul>
     * <li>语言区域</li>
     * <li>Default: null</li>
     * </ul>
     */
    @Nullable
    default String getLocale() {
        // BeltaZa.init passes this straight to I18nUtils, so null is what it receives unless
        // overridden.
        return null;
    }

    /**
     * <p>字段说明: </p>
     * <ul>
     * <li>商户端的wechat appID</li>
     * </ul>
     */
    @Nullable
    default String getWeChatPayAppId() {
        return null;
    }

    /**
     * <p>字段说明: </p>
     * <ul>
     * <li>商户端的alipay acquirerId</li>
     * </ul>
     */
    @Nullable
    default String getAlipayPlusAcquirerId() {
        return null;
    }
}
