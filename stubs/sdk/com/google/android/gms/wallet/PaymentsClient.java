/*
 * Stand-in for Google Pay's wallet API (com.google.android.gms.wallet), which no registry serves.
 * There is no Google Pay sheet here: readiness is decided from the request (a CARD method with at
 * least one network and one auth method), and the sheet answers as the user's cancel unless
 * sheetPays is set (by test code only); then the payment data is built from the request: the
 * first allowed network, the gateway's tokenization parameters and amount in the token, and a
 * billing address.
 */
package com.google.android.gms.wallet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PaymentsClient {
    /** The user's answer on the sheet: false is a cancel. Only tests set it. */
    public static volatile boolean sheetPays = false;

    private final int environment;

    PaymentsClient(Context context, int environment) {
        this.environment = environment;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            return Tasks.forResult(findCardMethod(new JSONObject(request.json)) != null);
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        try {
            JSONObject req = new JSONObject(request.json);
            JSONObject card = findCardMethod(req);
            if (card == null) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No usable CARD payment method")));
            }
            if (!sheetPays) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "User closed the payment sheet")));
            }
            JSONObject params = card.getJSONObject("parameters");
            JSONObject transaction = req.getJSONObject("transactionInfo");
            JSONObject token = new JSONObject()
                    .put("environment", environment == WalletConstants.ENVIRONMENT_TEST ? "TEST" : "PRODUCTION")
                    .put("gateway", card.getJSONObject("tokenizationSpecification").getJSONObject("parameters"))
                    .put("amount", transaction.getString("totalPrice"))
                    .put("currency", transaction.getString("currencyCode"));
            JSONObject info = new JSONObject()
                    .put("cardNetwork", params.getJSONArray("allowedCardNetworks").getString(0))
                    .put("cardDetails", "1111")
                    .put("billingAddress", new JSONObject()
                            .put("name", "Test Payer").put("address1", "1 Main Street").put("locality", "Berlin")
                            .put("administrativeArea", "BE").put("countryCode", "DE").put("postalCode", "10115")
                            .put("phoneNumber", "+49 30 000000"));
            JSONObject data = new JSONObject()
                    .put("apiVersion", req.optInt("apiVersion")).put("apiVersionMinor", req.optInt("apiVersionMinor"))
                    .put("email", "payer@example.com")
                    .put("paymentMethodData", new JSONObject()
                            .put("type", "CARD").put("description", "Test card")
                            .put("info", info)
                            .put("tokenizationData", new JSONObject().put("type", "PAYMENT_GATEWAY")
                                    .put("token", Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))));
            return Tasks.forResult(new PaymentData(data.toString()));
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }

    private static JSONObject findCardMethod(JSONObject request) throws JSONException {
        JSONArray methods = request.getJSONArray("allowedPaymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            JSONObject params = method.optJSONObject("parameters");
            if ("CARD".equals(method.optString("type")) && params != null
                    && params.optJSONArray("allowedCardNetworks") != null && params.getJSONArray("allowedCardNetworks").length() > 0
                    && params.optJSONArray("allowedAuthMethods") != null && params.getJSONArray("allowedAuthMethods").length() > 0) {
                return method;
            }
        }
        return null;
    }
}
