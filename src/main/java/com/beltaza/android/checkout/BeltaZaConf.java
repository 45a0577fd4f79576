/*
 * Provides EMPTY, the placeholder configuration BeltaZa holds before init, with every configuration
 * key mapped to an empty string.
 */
package com.beltaza.android.checkout;

import com.beltaza.android.utils.gson.JsonObject;

public enum BeltaZaConf implements BeltaZaConfiguration {
    /**
     * Only the merchant id and client key are read from here; locale and the wallet ids fall
     * through to the interface defaults and return null.
     */
    EMPTY(new JsonObject()
            .fluentPut(KEY_GATEWAY_MERCHANT_ID, "")
            .fluentPut(KEY_CLIENT_KEY, "")
            .fluentPut(KEY_LOCALE, "")
            .fluentPut(KEY_WECHAT_PAY_APP_ID, "")
            .fluentPut(KEY_ALIPAY_PLUS_ACQUIRER_ID, "")
    ),
    ;
    private final JsonObject obj;

    private String getString(String fieldKey) {
        return obj.getString(fieldKey);
    }

    BeltaZaConf(JsonObject obj) {
        this.obj = obj;
    }

    @Override
    public String getGatewayMerchantId() {
        return getString(KEY_GATEWAY_MERCHANT_ID);
    }

    @Override
    public String getClientKey() {
        return getString(KEY_CLIENT_KEY);
    }

}
