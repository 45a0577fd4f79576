/*
 * Builds Google Pay API request JSON from checkout session info. getBaseCardPaymentMethod
 * describes the card method: auth methods, networks, and a full billing address with phone.
 * getCardPaymentMethod adds gateway tokenization to it. getIsReadyToPayRequest and
 * getPaymentDataRequest wrap these in the base apiVersion 2.0 request, and the payment data
 * request also adds transaction and merchant info and asks for an email. The no-argument overloads
 * use a default-constructed session info, so their values are whatever its Safe getters return.
 */
package com.beltaza.android.checkout.payments.googlepay;

import android.content.Context;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.checkout.model.dto.PaymentMethodConfiguration;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsUtil {
    /**
     * Every top-level request starts from this object; put returns the same JSONObject, so callers
     * keep chaining onto it.
     */
    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Creates an instance of {@link PaymentsClient} for use in an {@link Context} using the
     * environment set in {@link Constants}.
     *
     * @param context is the {@link Context} to bind to the {@link
     *                PaymentsClient} instance.
     */
    public static PaymentsClient createPaymentsClient(Context context) {
        // The environment comes from Constants.PAYMENTS_ENVIRONMENT(), and the client is bound to
        // the given context.
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(Constants.PAYMENTS_ENVIRONMENT()).build();
        return Wallet.getPaymentsClient(context, walletOptions);
    }

    private static JSONObject getGatewayTokenizationSpecification(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        // The gateway id and the gateway merchant id both come from the session's Google Pay
        // configuration.
        PaymentMethodConfiguration googlePaymentConf = sessionInfo.getGooglePaymentMethodConfigurationSafe();
        return new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", googlePaymentConf.getProviderGatewayIdSafe())
                        .put("gatewayMerchantId", googlePaymentConf.getMerchantGatewayIdSafe())
                );
    }

    private static JSONObject getDirectTokenizationSpecification() throws JSONException, RuntimeException {
        return new JSONObject()
                .put("type", "DIRECT")
                .put("parameters", new JSONObject(Constants.DIRECT_TOKENIZATION_PARAMETERS));
    }

    private static JSONArray getAllowedCardNetworks(ResultComponentCheckoutApiSessionInfo sessionInfo) {
        return new JSONArray(sessionInfo.getGooglePaymentMethodConfigurationSafe().getAllowedCardNetworksSafe());
    }

    private static JSONArray getAllowedCardAuthMethods(ResultComponentCheckoutApiSessionInfo sessionInfo) {
        return new JSONArray(sessionInfo.getGooglePaymentMethodConfigurationSafe().getAllowedAuthMethodsSafe());
    }

    /**
     * Used without tokenization for the readiness check and with tokenization for the payment
     * request, so edits here affect both.
     */
    private static JSONObject getBaseCardPaymentMethod(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedCardAuthMethods(sessionInfo));
        parameters.put("allowedCardNetworks", getAllowedCardNetworks(sessionInfo));
        // The billing address is required in FULL format with a phone number; GooglePayment passes
        // the returned payment data to Bill.from.
        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL");
        billingAddressParameters.put("phoneNumberRequired", true);
        parameters.put("billingAddressParameters", billingAddressParameters);

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private static JSONObject getCardPaymentMethod(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        JSONObject cardPaymentMethod = getBaseCardPaymentMethod(sessionInfo);
        cardPaymentMethod.put("tokenizationSpecification", getGatewayTokenizationSpecification(sessionInfo));
        return cardPaymentMethod;
    }

    /**
     * @return the allowed payment methods: the CARD payment method with gateway tokenization.
     * @throws JSONException
     */

    public static JSONArray getAllowedPaymentMethods(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        return new JSONArray().put(getCardPaymentMethod(sessionInfo));
    }

    /**
     * Used by GooglePayment to initialize the button before any session has been loaded.
     */
    public static JSONArray getAllowedPaymentMethods() throws JSONException {
        return new JSONArray().put(getCardPaymentMethod(new ResultComponentCheckoutApiSessionInfo()));
    }

    /**
     * Builds the IsReadyToPayRequest for Google Pay.
     *
     * @return the request, or null if building it fails.
     */
    public static JSONObject getIsReadyToPayRequest(ResultComponentCheckoutApiSessionInfo sessionInfo) {
        // Any JSONException yields null, so callers must handle a null request.
        try {
            return
                    getBaseRequest()
                            .put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod(sessionInfo)));
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getIsReadyToPayRequest() {
        return getIsReadyToPayRequest(new ResultComponentCheckoutApiSessionInfo());
    }

    /**
     * Information about the transaction: price, country and currency.
     *
     * @return Information about the transaction.
     * @throws JSONException
     */
    private static JSONObject getTransactionInfo(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        // transAmount is read directly, so the session info must carry it.
        Money transAmount = sessionInfo.transAmount;
        // Example: amount 12.345 with 2 fraction digits gives "12.35", and 10.0 with 2 gives
        // "10.00".
        String totalPrice = formatAmount(transAmount.amount, transAmount.defaultFractionDigits);
        PaymentMethodConfiguration googlePaymentConf = sessionInfo.getGooglePaymentMethodConfigurationSafe();

        return new JSONObject()
                .put("totalPrice", totalPrice)
                .put("totalPriceStatus", "FINAL")
                .put("countryCode", googlePaymentConf.countryCode)
                .put("currencyCode", transAmount.currency)
                .put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
    }

    private static JSONObject getMerchantInfo(ResultComponentCheckoutApiSessionInfo sessionInfo) throws JSONException {
        return new JSONObject().put("merchantName", sessionInfo.getMerchantNameSafe());
    }

    /**
     * An object describing a request for payment data
     *
     * @return the PaymentDataRequest, or null if building it fails.
     */
    public static JSONObject getPaymentDataRequest(ResultComponentCheckoutApiSessionInfo sessionInfo) {
        // Returns null on JSONException, like getIsReadyToPayRequest; emailRequired asks the sheet
        // to return the payer's email.
        try {
            return
                    getBaseRequest()
                            .put("allowedPaymentMethods", getAllowedPaymentMethods(sessionInfo))
                            .put("transactionInfo", getTransactionInfo(sessionInfo))
                            .put("merchantInfo", getMerchantInfo(sessionInfo))
                            .put("emailRequired", true);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * BigDecimal.valueOf uses the double's decimal string form, so 12.345 stays 12.345 before
     * rounding rather than its binary expansion. HALF_UP rounds a trailing 5 upward, and
     * toPlainString avoids scientific notation. Example: 99.5 with 0 digits gives "100".
     */
    private static String formatAmount(double amount, int defaultFractionDigits){
        return BigDecimal.valueOf(amount).setScale(defaultFractionDigits, RoundingMode.HALF_UP).toPlainString();
    }
}
