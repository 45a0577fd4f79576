/*
 * Holds a wallet-style configuration for one payment method as sent by the server, with getters
 * that fill in defaults for fields left null. Auth methods and card networks fall back to the
 * shared googlepay Constants lists. Gateway IDs fall back to BeltaZa's current environment and
 * configuration, so those getters read global state each time they are called. Only null triggers
 * a default: empty lists and empty strings from the server are returned as they are.
 */
package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.checkout.payments.googlepay.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式配置
 */
public class PaymentMethodConfiguration {

    @SerializedName("allowed_auth_methods")
    public List<String> allowedAuthMethods; // 鉴定方案

    @SerializedName("allowed_card_networks")
    public List<String> allowedCardNetworks; // 支持的信用卡网络

    @SerializedName("country_code")
    public String countryCode;// 国家代码

    @SerializedName("environment")
    public String environment;// 环境

    @SerializedName("merchant_id")
    public String merchantId; // 商户id

    @SerializedName("merchant_gateway_id")
    public String merchantGatewayId;

    @SerializedName("provider_gateway_id")
    public String providerGatewayId;


    /**
     * An empty server list is returned unchanged; only a missing list switches to
     * Constants.SUPPORTED_METHODS.
     */
    public List<String> getAllowedAuthMethodsSafe() {
        if (allowedAuthMethods == null) {
            return Constants.SUPPORTED_METHODS;
        }
        return allowedAuthMethods;
    }

    /**
     * Same null-only fallback, here to Constants.SUPPORTED_NETWORKS.
     */
    public List<String> getAllowedCardNetworksSafe() {
        if (allowedCardNetworks == null) {
            return Constants.SUPPORTED_NETWORKS;
        }
        return allowedCardNetworks;
    }

    /**
     * Maps each network name through CardBrand.from and drops names that resolve to UNKNOWN.
     * Unlike the string getter, a null list gives an empty list rather than the defaults.
     */
    public List<CardBrand> getAllowedCardNetworkBrandsSafe() {
        List<CardBrand> result = new ArrayList<>();
        if (allowedCardNetworks == null) {
            return result;
        }

        for (String cardNetworkName : allowedCardNetworks) {
            CardBrand cardBrand = CardBrand.from(cardNetworkName);
            if (cardBrand != CardBrand.UNKNOWN) {
                result.add(cardBrand);
            }
        }
        return result;
    }

    /**
     * When null, it uses the tokenization name of whichever environment BeltaZa reports at call
     * time.
     */
    public String getProviderGatewayIdSafe() {
        if (providerGatewayId == null) {
            return BeltaZa.getCurrentEnv().getGooglePayGatewayTokenizationName();
        }
        return providerGatewayId;
    }

    /**
     * When null, it uses the gateway merchant ID from BeltaZa's current configuration.
     */
    public String getMerchantGatewayIdSafe() {
        if (merchantGatewayId == null) {
            return BeltaZa.getCurrentConf().getGatewayMerchantId();
        }
        return merchantGatewayId;
    }
}
