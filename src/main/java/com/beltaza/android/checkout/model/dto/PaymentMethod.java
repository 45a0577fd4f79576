/*
 * One supported payment method, with its name, value and an optional server-provided
 * configuration.
 */
package com.beltaza.android.checkout.model.dto;

/**
 * 支持的支付方式
 */
public class PaymentMethod {
    public PaymentMethodConfiguration configuration;
    public String name;
    public String value;

    /**
     * Never returns null: a missing configuration gives a fresh empty instance, whose own safe
     * getters then supply the defaults.
     */
    public PaymentMethodConfiguration getConfigurationSafe() {
        if (configuration == null) {
            return new PaymentMethodConfiguration();
        }
        return configuration;
    }
}
