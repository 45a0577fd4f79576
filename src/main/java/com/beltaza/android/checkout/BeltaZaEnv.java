/*
 * Lists the built-in backend environments. Each constant carries a JsonObject of the five
 * BeltaZaEnvironment keys, which the interface's default getters read.
 */
package com.beltaza.android.checkout;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonObject;

public enum BeltaZaEnv implements BeltaZaEnvironment {
    /**
     * SANDBOX pairs the STAGING Cardinal setting with DEV for Alipay+. Both production entries use
     * PRODUCTION and PROD and differ only in host and tokenization name. Every checkout format
     * contains a {sessionId} placeholder that getCheckoutWebUrl fills.
     */
    SANDBOX(new JsonObject()
            .fluentPut(KEY_CHECKOUT_API_BASE_URL, "https://checkout-sandbox.aq.payments.example/bk")
            .fluentPut(KEY_CHECKOUT_URL_FORMAT, "https://checkout-sandbox.aq.payments.example/hp/pay/{sessionId}")
            .fluentPut(KEY_GOOGLE_PAY_GATEWAY_TOKENIZATION_NAME, "paykkaeu")
            .fluentPut(KEY_CARDINAL_ENVIRONMENT, "STAGING")
            .fluentPut(KEY_ALIPAY_PLUS_ENVIRONMENT, "DEV")),
    PROD_EU(new JsonObject()
            .fluentPut(KEY_CHECKOUT_API_BASE_URL, "https://checkout.eu.payments.example/bk")
            .fluentPut(KEY_CHECKOUT_URL_FORMAT, "https://checkout.eu.payments.example/hp/pay/{sessionId}")
            .fluentPut(KEY_GOOGLE_PAY_GATEWAY_TOKENIZATION_NAME, "paykkaeu")
            .fluentPut(KEY_CARDINAL_ENVIRONMENT, "PRODUCTION")
            .fluentPut(KEY_ALIPAY_PLUS_ENVIRONMENT, "PROD")),
    PROD_HK(new JsonObject()
            .fluentPut(KEY_CHECKOUT_API_BASE_URL, "https://checkout.aq.payments.example/bk")
            .fluentPut(KEY_CHECKOUT_URL_FORMAT, "https://checkout.aq.payments.example/hp/pay/{sessionId}")
            .fluentPut(KEY_GOOGLE_PAY_GATEWAY_TOKENIZATION_NAME, "beltaza")
            .fluentPut(KEY_CARDINAL_ENVIRONMENT, "PRODUCTION")
            .fluentPut(KEY_ALIPAY_PLUS_ENVIRONMENT, "PROD")),
    ;

    private final JsonObject envConfiguration;

    BeltaZaEnv(JsonObject envConfiguration) {
        this.envConfiguration = envConfiguration;
    }

    /**
     * Returns the stored object itself, so a change a caller makes to it alters this constant for
     * the whole process.
     */
    @NonNull
    @Override
    public JsonObject getEnvConfigurationObj() {
        return envConfiguration;
    }
}
