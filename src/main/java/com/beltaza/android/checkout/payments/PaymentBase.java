/*
 * Turns a checkout-session payments response into a PaymentResult promise.
 * handleSessionPaymentSuccess branches on the session status, and handleStatusProcessing branches
 * on the order status. The processing branches either run 3DS, through a WebView dialog or the
 * WorldPay DDC flow, or poll the session payments query until a final state, and then route back
 * through the same handlers. A SUCCESS or EXPIRED session resolves, while failure and unknown
 * states reject through nextActionAllowInput. Subclasses share the context, checkoutApi and
 * publicApi built in the constructor, and override hooks such as getPaymentMethodName and
 * whenDropInLifecycleResume.
 */
package com.beltaza.android.checkout.payments;

import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.RestrictTo;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.api.CheckoutApi.CSPaymentsResponse;
import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.fraud.WorldPayDDCDetection;
import com.beltaza.android.checkout.model.dto.ThreeDsUrlParametersSignatureStruct;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.OrderStatus;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebView3DSDialog;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.android.utils.gson.JsonObject;

public class PaymentBase {
    public static final String TAG = "PaymentBase";
    protected ComponentActivity context;
    protected CheckoutApi checkoutApi;
    protected PublicApi publicApi;

    protected PaymentBase(ComponentActivity context) {
        this(context, null);
    }

    /**
     * BeltaZa.ensureInitialized runs before either API object is built; checkoutSessionId may be
     * null, as the one-argument constructor passes, and AlipayPlusPayment supplies it later
     * through setCheckoutSessionId in init.
     */
    public PaymentBase(ComponentActivity context, String checkoutSessionId) {
        BeltaZa.ensureInitialized();
        this.context = context;
        checkoutApi = new CheckoutApi(context, checkoutSessionId);
        publicApi = PublicApi.getInstance(context);
    }

    /**
     * Base default; subclasses such as AlipayPlusPayment override it with their own method name.
     */
    protected PaymentMethodName getPaymentMethodName() {
        return PaymentMethodName.UNKNOWN;
    }

    /**
     * Only EXPIRED and SUCCESS are final at the session level; every other session status,
     * PROCESSING and FAILURE included, falls to handleStatusProcessing, which decides by order
     * status.
     */
    protected SimplePromise<PaymentResult> handleSessionPaymentSuccess(CSPaymentsResponse result) {
        // 校验支付状态
        // EXPIRED | SUCCESS | PROCESSING | FAILURE
        switch (result.data.status) {
            case EXPIRED:
                return nextActionCallExpired(result);
            case SUCCESS:
                return nextActionCallSuccess(result);
            default:
                return handleStatusProcessing(result);
        }
    }

    /**
     * session 过期
     */
    protected SimplePromise<PaymentResult> nextActionCallExpired(CSPaymentsResponse result) {
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:expired"));

        // The response data is converted to a JsonObject, and retMsg becomes the result message;
        // nextActionCallSuccess builds its result the same way with Status.SUCCESS.
        return SimplePromise.resolve(new PaymentResult(
                PaymentResult.Status.EXPIRED,
                (JsonObject) JsonObject.toJSON(result.data),
                result.retMsg
        ));
    }

    /**
     * session 成功
     */
    protected SimplePromise<PaymentResult> nextActionCallSuccess(CSPaymentsResponse result) {
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:success"));

        return SimplePromise.resolve(new PaymentResult(
                PaymentResult.Status.SUCCESS,
                (JsonObject) JsonObject.toJSON(result.data),
                result.retMsg
        ));
    }

    /**
     * session 处理中
     */
    protected SimplePromise<PaymentResult> handleStatusProcessing(CSPaymentsResponse result) {
        // AUTHORIZED, SUCCESS, IN_THREED, IN_PREVIOUS_THREED, PROCESSING, FAILURE
        OrderStatus orderStatus = result.data.orderStatus;

        // A missing order status is treated like an unhandled one and ends in the rejection from
        // nextActionAllowInput, so the caller's error path runs.
        if (orderStatus == null) {
            return nextActionAllowInput(result);
        }

        switch (orderStatus) {
            // AUTHORIZED is reported to the caller as SUCCESS after the message step, with no
            // separate capture step here.
            case AUTHORIZED:// 成功，但需要 capture
                return this.doShowMessage(result).thenAsync(this::nextActionCallSuccess);
            case FAILURE:// 失败
                // FAILURE is tracked and then rejected through nextActionAllowInput, with the
                // response's errorDescription as the message.
                Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:failure"));

                return this.doShowMessage(result)
                        .thenAsync(this::nextActionAllowInput);

            case SUCCESS: // 成功
                return nextActionCallSuccess(result);
            case PROCESSING:// 处理中，需要轮询
                return doPollingOrderStatusUntilSuccessOrExpired(result);
            // IN_PREVIOUS_THREED runs the message step first; IN_THREED goes straight to 3DS. Both
            // poll afterwards, because 3DS completion does not itself carry the final status.
            case IN_PREVIOUS_THREED:// 3DS 验证中
                return this.doShowMessage(result)// TODO 提示消息
                        .thenAsync(this::do3DS)// 执行 3DS
                        .thenAsync(this::doPollingOrderStatusUntilSuccessOrExpired);
            case IN_THREED:// 3DS 验证中
                return this.do3DS(result)// 执行 3DS
                        .thenAsync(this::doPollingOrderStatusUntilSuccessOrExpired);
            default:
                return nextActionAllowInput(result);
        }


    }

    /**
     * 展示消息，并停留在用户输入界面
     */
    protected SimplePromise<PaymentResult> nextActionAllowInput(CSPaymentsResponse result) {
        // TODO toast提示一下

        return SimplePromise.reject(new BeltaZaExceptionIgnored(result.data.errorDescription));
    }

    /**
     * Passes 10 and 2000 to SimplePromise.poll, each attempt re-querying the session payments, the
     * same values the resume polling in AlipayPlusPayment uses.
     */
    protected SimplePromise<PaymentResult> doPollingOrderStatusUntilSuccessOrExpired(CSPaymentsResponse result) {
        // 5. 轮询 session 支付状态，直到有结果
        return SimplePromise.poll(
                10, 2000,
                (attemptIndex) -> checkoutApi.requestComponentCheckoutSessionPaymentsQuery(),
                (value, attemptIndex) -> {
                    CheckoutStatus checkoutStatus = value.data.status;
                    OrderStatus orderStatus = value.data.getOrderStatusSafe();

                    // Polling stops only when the pair is not PROCESSING/PROCESSING and the order
                    // status is not a 3DS one. For example, session SUCCESS with order SUCCESS
                    // stops, while session PROCESSING with order PROCESSING keeps polling.
                    return !(checkoutStatus == CheckoutStatus.PROCESSING && orderStatus == OrderStatus.PROCESSING) && orderStatus.isNot3dsStatus();
                }
        ).thenAsync(res -> {
            switch (res.data.status) {
                case EXPIRED:// 过期
                    return nextActionCallExpired(res);
                case SUCCESS: // 成功
                    return nextActionCallSuccess(res);
                // A PROCESSING session after polling goes back to handleStatusProcessing, which
                // may run 3DS or poll again, so these two methods can call each other repeatedly.
                case PROCESSING:// 处理中，需要轮询，会吗？
                    return handleStatusProcessing(res);
                default:    // 默认
                    return nextActionAllowInput(res);
            }
        });
    }

    /**
     * Placeholder step: resolves with the same response unchanged so the chains in
     * handleStatusProcessing continue.
     */
    protected SimplePromise<CSPaymentsResponse> doShowMessage(CSPaymentsResponse result) {
        // TODO 展示消息

        return SimplePromise.resolve(result);
    }

    /**
     * The "c" query parameter of the authentication URL is Base64-decoded into a ChannelCode.
     * WORLD_PAY goes through the DDC flow and every other channel opens the WebView dialog;
     * anything thrown here is turned into a rejection.
     */
    protected SimplePromise<CSPaymentsResponse> do3DS(CSPaymentsResponse result) {
        try {
            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("threeDS:start"));

            String authUrl = result.data.getAuthenticationUrlSafe();

            // With no authentication URL there is nothing to open, so the chain rejects and the
            // follow-up polling does not run.
            if (authUrl == null) {
                return SimplePromise.reject(new BeltaZaException("The `authentication_url` is empty"));
            }

            ChannelCode channelCode = ChannelCode.from(
                    StringUtils.fromBase64String(
                            StringUtils.getQueryParameter(authUrl, "c")
                    ));

            if (channelCode == ChannelCode.WORLD_PAY) {
                return doWorldPay3DS(result);
            } else {

                return doWebViewDialog3DS(result, authUrl);
            }
        } catch (Throwable t) {

            return SimplePromise.reject(t);
        }
    }

    private SimplePromise<CSPaymentsResponse> doWebViewDialog3DS(CSPaymentsResponse result, String authUrl) {
        BeltaZaLogger.logger.error("do3DS: authUrl = " + authUrl);

        // Starts from a resolved promise so the dialog is created and shown inside
        // thenAsyncOnMain, because it is UI work.
        return SimplePromise.resolvedVoid()
                .thenAsyncOnMain((_n) ->
                        new BeltaZaWKWebView3DSDialog(context, authUrl)
                                .show(result, () -> BeltaZaLogger.logger.info("on 3DS Finished!")));
    }

    /**
     * Fetches 3DS parameters by order id, decrypts the signed payload, runs ccaContinue on the
     * main thread, then reports the callback. It resolves with the original response, so the
     * polling that follows uses the same order data.
     */
    private SimplePromise<CSPaymentsResponse> doWorldPay3DS(CSPaymentsResponse result) {
        Monitor.monitor.recordLogStep("PaymentBase::doWorldPay3DS");

        return checkoutApi.request3DSParamsQuery(result.data.orderId)
                .thenAsyncOnMain(res -> {
                    ThreeDsUrlParametersSignatureStruct payloadBody = res.data
                            .decrypt3DSUrlParametersSignaturePayloadSafe(ThreeDsUrlParametersSignatureStruct.class).payload;

                    Monitor.monitor.sendTrackData(TrackReportBodyItem.from("threeDS:auth"));

                    return WorldPayDDCDetection.ccaContinue(context, payloadBody);
                }).thenAsync(payloadBody -> {
                    Monitor.monitor.sendTrackData(TrackReportBodyItem.from("threeDS:end"));

                    return checkoutApi.request3DSCallback(result.data.orderId);
                })
                .then(r -> result);
    }

    /**
     * Posts to the UI thread, so it can be called from promise callbacks on any thread.
     */
    protected void toast(String msg) {
        context.runOnUiThread(() ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                        .show()
        );
    }

    /**
     * No-op by default; AlipayPlusPayment overrides it to resume polling when the drop-in sheet
     * comes back to the foreground.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void whenDropInLifecycleResume(PaymentBottomSheet sheet) {
    }
}
