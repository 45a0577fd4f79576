/*
 * Describes a backend environment as string settings exposed by getEnvConfigurationObj. Every
 * other default method reads that object and turns its values into URLs or SDK values, so an
 * implementation such as BeltaZaEnv only needs to override that one method.
 */
package com.beltaza.android.checkout;

import androidx.annotation.NonNull;

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;

public interface BeltaZaEnvironment {
    String FMT_KEY_SESSION_ID = "sessionId";

    String KEY_CHECKOUT_API_BASE_URL = "checkoutApiBaseURL";
    String KEY_CHECKOUT_URL_FORMAT = "checkoutUrlFormat";
    String KEY_GOOGLE_PAY_GATEWAY_TOKENIZATION_NAME = "googlePayGatewayTokenizationName";
    String KEY_CARDINAL_ENVIRONMENT = "cardinalEnvironment";
    String KEY_ALIPAY_PLUS_ENVIRONMENT = "alipayPlusEnvironment";

    /**
     * Joins base and path with one slash: base .../bk with path v1/x gives .../bk/v1/x, and a base
     * ending in / with path /v1 drops one slash. Both base and path must be non-null.
     */
    default URL getCheckoutapiFullUrl(String path) {
        try {
            String openapiBase = getCheckoutApiBaseUrl();
            if (openapiBase.endsWith("/") && path.startsWith("/")) {
                path = path.substring(1);
            } else if (!openapiBase.endsWith("/") && !path.startsWith("/")) {
                path = "/" + path;
            }
            return new URL(openapiBase + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid openapi URL: " + getCheckoutApiBaseUrl() + path, e);
        }
    }

    /**
     * The map key is the literal sessionId, matching FMT_KEY_SESSION_ID and the built-in formats;
     * a format that yields an invalid URL surfaces as IllegalArgumentException.
     */
    default URL getCheckoutWebUrl(String sessionId) {
        final JsonObject map = new JsonObject();
        map.put("sessionId", sessionId);
        try {
            return new URL(StringUtils.fillByMap(getCheckoutUrlFormat(), map));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid checkout URL: " + getCheckoutUrlFormat(), e);
        }
    }

    @NonNull
    default JsonObject getEnvConfigurationObj() {
        return new JsonObject();
    }

    default String getEnvString(String fieldKey) {
        return getEnvConfigurationObj().getString(fieldKey);
    }

    default String getEnvStringValue(String fieldKey, String defaultValue) {
        return getEnvConfigurationObj().getStringValue(fieldKey, defaultValue);
    }

    default String getCheckoutApiBaseUrl() {
        return getEnvString(KEY_CHECKOUT_API_BASE_URL);
    }

    default String getCheckoutUrlFormat() {
        return getEnvString(KEY_CHECKOUT_URL_FORMAT);
    }

    default String getGooglePayGatewayTokenizationName() {
        return getEnvString(KEY_GOOGLE_PAY_GATEWAY_TOKENIZATION_NAME);
    }

    /**
     * The match is exact and case-sensitive: any value except PRODUCTION, including lower-case
     * production, gives STAGING.
     */
    default CardinalEnvironment getCardinalEnvironment() {
        String cardinalEnvString = getEnvStringValue(
                KEY_CARDINAL_ENVIRONMENT,
                "STAGING"
        );
        if (cardinalEnvString.equals("PRODUCTION")) {
            return CardinalEnvironment.PRODUCTION;
        } else {
            // STAGING
            return CardinalEnvironment.STAGING;
        }
    }

    /**
     * Unlike the Cardinal check, the value is upper-cased first, so prod yields PROD and anything
     * else yields DEV.
     */
    default String getAlipayPlusEnvironment() {
        String alipayPlusEnvString = getEnvStringValue(
                KEY_ALIPAY_PLUS_ENVIRONMENT,
                "DEV"
        ).toUpperCase();
        if (alipayPlusEnvString.equals("PROD")) {
            return "PROD";
        } else {
            return "DEV";
        }
    }
}
