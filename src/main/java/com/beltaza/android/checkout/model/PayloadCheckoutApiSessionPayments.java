/*
 * Request body for a checkout session payment, with fraud detection data added before it is sent.
 * from copies the session id and amount from the session info, takes the caller's payment, bill,
 * shipping and remark, and builds browser data from the context. fillFraudDetectionId then asks
 * PublicApi for channel SDK config and runs one detection per channel. It merges their results
 * into one JSON object, stores that object's Base64 form in browser.fraudDetectionId, and resolves
 * with this same instance. from must run first, because the merge writes into browser.
 */
package com.beltaza.android.checkout.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.fraud.StripeRadarDetection;
import com.beltaza.android.checkout.fraud.WorldPayDDCDetection;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.Browser;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PayloadCheckoutApiSessionPayments extends PayloadBase {
    @SerializedName("session_id")
    public String sessionId;
    @SerializedName("client_key")
    public String clientKey;
    @SerializedName("trans_amount")
    public Money transAmount;
    @SerializedName("channel_user_id")
    public String channelUserId;
    @SerializedName("payment")
    public CheckoutPayment payment;
    @SerializedName("browser")
    public Browser browser;
    @SerializedName("bill")
    public Bill bill;
    @SerializedName("shipping")
    public Address shipping;
    @SerializedName("remark")
    public String remark;

    @SerializedName("encrypt_aes_key")
    public String encryptAesKey;

    public final static String TAG = "PayloadCheckoutApiSessionPayments";

    public static PayloadCheckoutApiSessionPayments from(Context context, String clientKey, ResultComponentCheckoutApiSessionInfo sessionInfo, String channelUserId, CheckoutPayment checkoutPayment, Bill bill, Address shipping, String remark) {
        PayloadCheckoutApiSessionPayments payload = new PayloadCheckoutApiSessionPayments();
        payload.browser = Browser.from(context);
        // A null sessionInfo leaves sessionId and transAmount null instead of failing.
        if (sessionInfo != null) {
            payload.sessionId = sessionInfo.sessionId;
            payload.transAmount = sessionInfo.transAmount;
        }
        payload.clientKey = clientKey;
        payload.channelUserId = channelUserId;
        payload.payment = checkoutPayment;
        payload.bill = bill;
        payload.shipping = shipping;
        payload.remark = remark;
        return payload;
    }

    // errors while collecting fraud data are logged and the payload is still resolved
    public SimplePromise<PayloadCheckoutApiSessionPayments> fillFraudDetectionId(Context context, List<ChannelCode> channelCodes) {
        PublicApi publicApi = PublicApi.getInstance(context);
        // The channel config request has to finish first, because every detector reads its key or
        // auth code from that response.
        return publicApi
            .requestPubChannelSdkConfig(channelCodes)
            .thenAsync(res -> {
                List<SimplePromise<JsonObject>> promisedFraudData = new ArrayList<>();
                // Detection starts for each channel as soon as its promise is created here, which
                // is before the start event is tracked below.
                for (ChannelCode channelCode : channelCodes) {
                    promisedFraudData.add(collectFraudDataBy(context, channelCode, res));
                }
                return new SimplePromise<>((resolve, reject) -> {
                    Monitor.monitor.sendTrackData(TrackReportBodyItem.from("fraudDetection:start"));
                    SimplePromise.all(promisedFraudData)
                        .then(fraudDataList -> {
                            JsonObject fraudData = new JsonObject();
                            // Each result holds one key, s for Stripe or w for WorldPay, or no key
                            // at all for other channels. Example: results {s:A} and {w:B} merge
                            // into {s:A,w:B}, and that object's JSON string is Base64-encoded.
                            for (JsonObject v : fraudDataList) {
                                fraudData.putAll(v);
                            }
                            browser.fraudDetectionId = StringUtils.toBase64String(fraudData.toJSONString());
                            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("fraudDetection:success"));
                            // Resolves with this instance, so the caller receives the same object
                            // it called on, now carrying the fraud id.
                            resolve.resolve(this);
                            return null;
                        })
                        .catchError(e -> {
                            BeltaZaLogger.logger.error("fillFraudDetectionId: ", e);
                            Monitor.monitor.sendError(e);
                            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("fraudDetection:error"));
                            // browser.fraudDetectionId keeps its previous value on this path.
                            resolve.resolve(this);
                        });
                });
            });
    }

    public SimplePromise<PayloadCheckoutApiSessionPayments> fillFraudDetectionId(Context context) {
        // The default set requests Stripe data and then WorldPay data.
        List<ChannelCode> defaultModes = new ArrayList<>();
        defaultModes.add(ChannelCode.STRIPE);
        defaultModes.add(ChannelCode.WORLD_PAY);
        return fillFraudDetectionId(context, defaultModes);
    }

    /**
     * Maps one channel to its detector and wraps the detector's id under a one-letter key.
     * Channels without a detector resolve with an empty object, so they add nothing to the merge
     * and cannot fail it.
     */
    private SimplePromise<JsonObject> collectFraudDataBy(Context context, ChannelCode channelCode, PublicApi.CSSdkConfResponse res) {
        switch (channelCode) {
            case STRIPE:
                return new StripeRadarDetection(context).getFraudDetectionId(res).then(s -> new JsonObject().fluentPut("s", s));
            case WORLD_PAY:
                return new WorldPayDDCDetection(context).getFraudDetectionId(res).then(w -> new JsonObject().fluentPut("w", w));
            default:
                return SimplePromise.resolve(new JsonObject());
        }
    }
}
