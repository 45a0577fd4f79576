/*
 * Stand-in for the Alipay+ client SDK (com.iap), which no registry serves: the merchant's
 * settings for the payment sheet.
 */
package com.iap.basic.alipay.config;

public class IAPConfiguration {
    public final String merchantId;
    public final String acquirerId;
    public String envType;

    public IAPConfiguration(String merchantId, String acquirerId) {
        this.merchantId = merchantId;
        this.acquirerId = acquirerId;
    }
}
