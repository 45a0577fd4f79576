/*
 * Wraps the checkout-session endpoints. Most of them sit under /app/v1, and each request posts a
 * JSON body built from the session id, client key and merchant id that the instance holds. The
 * generic ResponseData from HttpClient is then copied by copyTo into a named subclass. Client key
 * and merchant id are fixed at construction and fall back to the current BeltaZaConfiguration. The
 * session id can be replaced later with setCheckoutSessionId. The callback overload of the info
 * request reports the final session states to the caller and passes on only the responses that can
 * still lead to a payment.
 */
package com.beltaza.android.checkout.api;

import android.content.Context;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaConfiguration;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.Result3DSParamsQuery;
import com.beltaza.android.checkout.model.ResultCheckout3DSCallback;
import com.beltaza.android.checkout.model.ResultCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.ResponseData;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
public class CheckoutApi extends ApiBase {
    /**
     * Joined to most paths here before API resolves them against the environment base URL; the 3DS
     * params query does not use it.
     */
    private static final String API_PREFIX = "/app/v1";

    private final String clientKey;
    private final String merchantId;
    private String checkoutSessionId;

    public CheckoutApi(Context context, String checkoutSessionId) {
        // Passes null for key and merchant so that both come from BeltaZa.getCurrentConf().
        this(context, checkoutSessionId, null, null);
    }

    public CheckoutApi(Context context, String checkoutSessionId, @Nullable String clientKey, @Nullable String merchantId) {
        super(context);
        // Runs before the session id field is assigned, so the comparison inside sees null and any
        // non-null id is tracked.
        reportSetCheckoutSessionId(checkoutSessionId);

        BeltaZaConfiguration currentConf = BeltaZa.getCurrentConf();

        this.checkoutSessionId = checkoutSessionId;
        // Only an explicit null falls back to the configuration; any non-null value, even an empty
        // one, is kept as given.
        this.clientKey = clientKey == null ? currentConf.getClientKey() : clientKey;
        this.merchantId = merchantId == null ? currentConf.getGatewayMerchantId() : merchantId;
    }

    /**
     * A named subclass gives the promise a concrete type; copyTo fills it from the client's
     * generic response.
     */
    public static final class CCSInfoResponse extends ResponseData<ResultComponentCheckoutApiSessionInfo> { }

    public SimplePromise<CCSInfoResponse> requestComponentCheckoutSessionInfo() {
        return client.post(API(API_PREFIX + "/info"),
                new JsonObject().fluentPut("session_id", checkoutSessionId).fluentPut("client_key", clientKey)
                        .fluentPut("merchant_id", merchantId),
                ResultComponentCheckoutApiSessionInfo.class).then(d -> d.copyTo(new CCSInfoResponse()));
    }

    public static final class CSPaymentsResponse extends ResponseData<ResultCheckoutApiSessionPayments> { }

    public SimplePromise<CSPaymentsResponse> requestComponentCheckoutSessionPaymentsQuery() {
        return client.post(API(API_PREFIX + "/payments/query"),
                new JsonObject().fluentPut("session_id", checkoutSessionId).fluentPut("client_key", clientKey)
                        .fluentPut("merchant_id", merchantId),
                ResultCheckoutApiSessionPayments.class).then(d -> d.copyTo(new CSPaymentsResponse()));
    }

    /**
     * Resolves with null when the session status is SUCCESS or EXPIRED, after calling the callback
     * with that status, the data converted to a JsonObject and retMsg, and after sending a track
     * event. Any other status resolves with the response unchanged, so a non-null result means the
     * caller can go on to pay.
     */
    public SimplePromise<@Nullable CCSInfoResponse> requestComponentCheckoutSessionInfo(PaymentResultCallback paymentResultCallback) {
        return requestComponentCheckoutSessionInfo().then(d -> {
            switch (d.data.status) {
                case SUCCESS:
                    paymentResultCallback.onResult(new PaymentResult(PaymentResult.Status.SUCCESS, (JsonObject) JsonObject.toJSON(d.data), d.retMsg));
                    Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:success"));
                    return null;
                case EXPIRED:
                    paymentResultCallback.onResult(new PaymentResult(PaymentResult.Status.EXPIRED, (JsonObject) JsonObject.toJSON(d.data), d.retMsg));
                    Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:expired"));
                    return null;
                default:
                    return d;
            }
        });
    }

    public SimplePromise<CSPaymentsResponse> createCheckoutSessionPayments(PayloadCheckoutApiSessionPayments payload) {
        // The body is the payload's own JSON plus merchant_id; session id and client key are sent
        // only if the payload already contains them.
        return client.post(API(API_PREFIX + "/payments"), payload.toJSONObject().fluentPut("merchant_id", merchantId),
                ResultCheckoutApiSessionPayments.class).then(d -> d.copyTo(new CSPaymentsResponse()));
    }

    public static final class CS3DSParamsQueryResponse extends ResponseData<Result3DSParamsQuery> { }

    public SimplePromise<CS3DSParamsQueryResponse> request3DSParamsQuery(String gatewayOrderId) {
        // Uses a path without API_PREFIX and sends only the gateway order id, with no session id,
        // client key or merchant id.
        return client.post(API("/session/three-ds-params/query"),
                new JsonObject().fluentPut("gateway_order_id", gatewayOrderId),
                Result3DSParamsQuery.class).then(d -> d.copyTo(new CS3DSParamsQueryResponse()));
    }

    public static final class CS3DSCallbackResponse extends ResponseData<ResultCheckout3DSCallback> { }

    public SimplePromise<CS3DSCallbackResponse> request3DSCallback(String orderId) {
        // Unlike the payments call, this body carries all three session values along with the
        // order id.
        return client.post(API(API_PREFIX + "/3ds/callback"),
                new JsonObject().fluentPut("session_id", checkoutSessionId)
                        .fluentPut("merchant_id", merchantId)
                        .fluentPut("client_key", clientKey)
                        .fluentPut("order_id", orderId),
                ResultCheckout3DSCallback.class).then(d -> d.copyTo(new CS3DSCallbackResponse()));
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getCheckoutSessionId() {
        return checkoutSessionId;
    }

    /**
     * Returns this so the call can be chained.
     */
    public CheckoutApi setCheckoutSessionId(String checkoutSessionId) {
        reportSetCheckoutSessionId(checkoutSessionId);
        this.checkoutSessionId = checkoutSessionId;
        return this;
    }

    /**
     * Sends a setCsId track event unless the id is null or equals the current field value.
     */
    private void reportSetCheckoutSessionId(@Nullable String checkoutSessionId) {
        if (checkoutSessionId == null) {
            return;
        }
        if (checkoutSessionId.equals(this.checkoutSessionId)) {
            return;
        }
        Monitor.monitor.sendTrackData(
                TrackReportBodyItem.from(
                        "androidSdk:setCsId",
                        new JsonObject().fluentPut("csId", checkoutSessionId)
                )
        );
    }
}
