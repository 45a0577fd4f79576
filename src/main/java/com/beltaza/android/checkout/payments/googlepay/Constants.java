/*
 * Google Pay settings: the card networks and auth methods used when the session names none, the
 * wallet environment that follows the SDK environment (TEST outside production), and the
 * parameters of direct tokenization.
 */
package com.beltaza.android.checkout.payments.googlepay;

import com.beltaza.android.checkout.BeltaZa;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Constants {
    public static final List<String> SUPPORTED_METHODS = Arrays.asList("PAN_ONLY", "CRYPTOGRAM_3DS");

    public static final List<String> SUPPORTED_NETWORKS = Arrays.asList("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA");

    public static final Map<String, String> DIRECT_TOKENIZATION_PARAMETERS = Collections.singletonMap("protocolVersion", "ECv2");

    private Constants() {
    }

    public static int PAYMENTS_ENVIRONMENT() {
        return String.valueOf(BeltaZa.getCurrentEnv()).toUpperCase().startsWith("PROD")
                ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
    }
}
