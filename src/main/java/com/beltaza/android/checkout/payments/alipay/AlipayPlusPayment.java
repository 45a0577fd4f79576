/*
 * Runs an Alipay+ payment for a checkout session. init must come first: it stores the form and
 * session id and installs the Alipay+ configuration. requestPayment then wraps the caller's
 * callback for the main thread, loads session info, creates the session payment, shows the Alipay+
 * payment sheet and, on a success event, hands the response to the inherited status handling. The
 * created response is kept so that whenDropInLifecycleResume can poll the session when the host
 * screen resumes. An in-flight flag and a one-second throttle stop overlapping resume polls.
 */
package com.beltaza.android.checkout.payments.alipay;

import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.alipayplusclient.AlipayPlusClient;
import com.iap.basic.alipay.config.IAPConfiguration;
import com.iap.cashier.callback.IAPPaymentSheetEventCallback;
import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.CheckoutPaymentData;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.OrderStatus;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.ui.component.alipay.AlipayPlusPaymentForm;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.JsonObject;

import java.io.Serializable;

/**
 * 支付方式: alipay-plus
 */
public class AlipayPlusPayment extends PaymentBase {
    public static final String TAG = "AlipayPayment";
    public static final String PAYMENT_METHOD_NAME = "ALIPAY_PLUS";
    /**
     * Window for the resume throttle: a resume that starts within 1000 ms of the previous poll
     * start is skipped.
     */
    private static final long RESUME_POLL_THROTTLE_MS = 1000L;
    /**
     * Holds the main-thread wrapper set by requestPayment; the sheet's cancel events and resume
     * polling report through it, so requestPayment must run before either.
     */
    private PaymentResultCallback paymentResultCallback;
    private AlipayPlusPaymentForm alipayPlusPaymentForm;
    /**
     * Volatile, together with the timestamp below, so that the reset done in the polling chain's
     * finallyDo is seen by later resume calls whichever thread runs them.
     */
    private volatile boolean resumePollingInFlight = false;
    private volatile long lastResumePollStartedAtMs = 0L;
    /**
     * 由 {@link #submitAlipayPlusPayments} 写入，供 {@link #whenDropInLifecycleResume} 使用。
     */
    @Nullable
    private CheckoutApi.CSPaymentsResponse currentPaymentsResponse;

    public AlipayPlusPayment(ComponentActivity context) {
        super(context);
    }

    @Override
    protected PaymentMethodName getPaymentMethodName() {
        return PaymentMethodName.ALIPAY_PLUS;
    }


    /**
     * Always resolves true; the form is not inspected.
     */
    private SimplePromise<Boolean> validateForm(AlipayPlusPaymentForm alipayPlusPaymentForm) {
        return SimplePromise.resolve(true);
    }

    /**
     * Builds the session-payments payload from the client key and the ALIPAY_PLUS method, using an
     * empty Address, empty strings and nulls for the other fields, then sets the session id from
     * checkoutApi.
     */
    private SimplePromise<PaymentResult> submitAlipayPlusPayments(CheckoutApi.CCSInfoResponse result) {
        if (result == null) return null;

        try {
            PayloadCheckoutApiSessionPayments payload = PayloadCheckoutApiSessionPayments.from(
                    context,
                    checkoutApi.getClientKey(),
                    null,
                    "",
                    CheckoutPayment.from(PaymentMethodName.ALIPAY_PLUS),
                    null,
                    new Address(),
                    ""
            );

            payload.sessionId = checkoutApi.getCheckoutSessionId();

            return checkoutApi.createCheckoutSessionPayments(payload)
                    .thenAsync(res -> {
                        // An order already FAILURE at creation rejects before the sheet opens, and
                        // the response is not stored for resume polling.
                        if (res.data.orderStatus == OrderStatus.FAILURE) {
                            return SimplePromise.reject(new BeltaZaException(res.data.errorDescription));
                        }

                        // Stored before the sheet opens, so a resume while the user is still in
                        // the Alipay+ flow can already poll this session.
                        currentPaymentsResponse = res;
                        return showAlipayPlusPaymentSheet(res);
                    })
                    .thenAsync(this::handleSessionPaymentSuccess);
        } catch (Exception e) {
            return SimplePromise.reject(e);
        }
    }

    /**
     * Bridges sheet events to a promise. PAYMENT_SUCCESS resolves with the creation response, and
     * the three failure or exception events reject. The two cancel events only notify
     * onUserCanceled and neither resolve nor reject here; the remaining events are only logged and
     * tracked.
     */
    private SimplePromise<CheckoutApi.CSPaymentsResponse> showAlipayPlusPaymentSheet(CheckoutApi.CSPaymentsResponse response) throws BeltaZaException {
        CheckoutPaymentData checkoutPaymentData = response.data.getCheckoutPaymentDataSafe();

        if (checkoutPaymentData == null) throw new BeltaZaException("AlipayPayment checkout payment data is null.");

        return new SimplePromise<>((resolve, reject) ->
                AlipayPlusClient.showPaymentSheet(
                        context,
                        checkoutPaymentData.paymentData, (IAPPaymentSheetEventCallback & Serializable) event -> {
                            try {
                                // The template names only TAG and name, so for
                                // EVENT_PAYMENT_FAILED the text is built from "AlipayPayment" and
                                // that event name, and this text becomes the rejection message.
                                String errMessage = StringUtils.fillByMap(
                                        "{TAG} {name}",
                                        new JsonObject()
                                                .fluentPut("TAG", TAG)
                                                .fluentPut("name", event.name)
                                                .fluentPut("message", event.message)
                                );

                                BeltaZaLogger.logger.debug("A+Event: " + errMessage);

                                // Every sheet event is tracked by name only, whether or not it
                                // settles the promise.
                                Monitor.monitor.sendTrackData(TrackReportBodyItem.from(
                                        "alipayPlus:paymentSheetEvent",
                                        new JsonObject().fluentPut("name", event.name)
                                ));

                                switch (event.name) {
                                    case "EVENT_SHOW_SUCCESS":
                                        // callback for client app to do something after payment sheet displays(支付按钮已出现)
                                        break;
                                    case "EVENT_USER_CANCEL":
                                        // callback for client app to do something after user has canceled
                                        paymentResultCallback.onUserCanceled(this, new JsonObject());
                                        break;
                                    case "EVENT_SELECT_AND_PAY":
                                        // callback for client app to do something after the user selects the payment method and begins payment
                                        break;
                                    case "EVENT_PAYMENT_SUCCESS":
                                        // callback for client app to do something when payment succeeds
                                        resolve.resolve(response);
                                        break;
                                    case "EVENT_PAYMENT_FAILED":
                                        // callback for client app to do something when payment fails
                                        reject.reject(new BeltaZaException(errMessage));
                                        break;
                                    case "EVENT_PAYMENT_CANCELED":
                                        // callback for client app to do something when payment canceled
                                        paymentResultCallback.onUserCanceled(this, new JsonObject());
                                        break;
                                    case "EVENT_PAYMENT_EXCEPTION":
                                        //callback for client app to do something when payment fails caused by transaction exception
                                        reject.reject(new BeltaZaException(errMessage));
                                        break;
                                    case "EVENT_PAYMENT_PROCESSING":
                                        //  (收单成功，还没有支付结果)
                                        break;
                                    case "EVENT_THROW_EXCEPTION":
                                        //若过程中出现其他异常，会触发该事件
                                        reject.reject(new BeltaZaException(errMessage));
                                        break;
                                }
                            } catch (Exception e) {
                                reject.reject(e);
                            }
                        }
                )
        );
    }

    /**
     * Steps run in order: wrap the callback, validate the form, load session info, create the
     * payment and show the sheet, then deliver a non-null result or route any rejection to
     * onError.
     */
    public void requestPayment(@NonNull PaymentResultCallback paymentResultCallback) {
        Monitor.monitor.recordLogStep("AlipayPayment::requestPayment");
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("alipayPlus:requestPayment"));

        /*
         * 添加 UI 线程支持
         */
        PaymentResultCallback payCallback = this.paymentResultCallback = CallbackUtils.mainThreadProxyWrap(new PaymentResultCallback() {
            @Override
            public void onResult(PaymentResult paymentResult) {
                Monitor.monitor.recordLogStep("AlipayPayment PaymentResultCallback::onResult");
                paymentResultCallback.onResult(paymentResult);
            }

            @Override
            public void onError(Throwable e) {
                Monitor.monitor.sendError(e);
                // Relies on init having set alipayPlusPaymentForm, so init must be called before
                // requestPayment.
                alipayPlusPaymentForm.setError(e);
                paymentResultCallback.onError(e);
            }

            @Override
            public void onUserCanceled(@Nullable PaymentBase paymentSource, @Nullable JsonObject extraData) {
                Monitor.monitor.recordLogStep("AlipayPayment PaymentResultCallback::onUserCanceled");
                paymentResultCallback.onUserCanceled(paymentSource, extraData);
            }
        }, PaymentResultCallback.class);

        validateForm(alipayPlusPaymentForm)
                .thenAsync((r) -> checkoutApi.requestComponentCheckoutSessionInfo(payCallback))
                .thenAsync(this::submitAlipayPlusPayments)
                .then((PaymentResult result) -> {
                    // A null result is skipped rather than delivered to onResult.
                    if (result != null) {
                        payCallback.onResult(result);
                    }

                    return null;
                }).catchError(payCallback::onError);
    }

    /**
     * Any exception while setting up is passed to initCallback.onFailed instead of being thrown;
     * the instance is returned either way for chaining.
     */
    public AlipayPlusPayment init(AlipayPlusPaymentForm alipayPlusPaymentForm, @Nullable String checkoutSessionId, @NonNull AlipayPaymentFormInitCallback initCallback) {
        try {
            this.alipayPlusPaymentForm = alipayPlusPaymentForm;
            checkoutApi.setCheckoutSessionId(checkoutSessionId);
            AlipayPlusClient.setConfiguration(new AlipayPlusConfiguration());
            initCallback.onComplete();
        } catch (Exception e) {
            initCallback.onFailed(e);
        }

        return this;
    }

    /**
     * 需要再次回到handleStatusProcessing方法中，发起轮询
     */
    @Override
    public void whenDropInLifecycleResume(PaymentBottomSheet sheet) {
        Monitor.monitor.recordUserAction(UserActionType.ActionEnter, new JsonObject().fluentPut("name", TAG + ": whenDropInLifecycleResume"));
        BeltaZaLogger.logger.debug("whenDropInLifecycleResume: ");

        // Nothing to resume until a payment has been created and stored by
        // submitAlipayPlusPayments.
        if (currentPaymentsResponse == null) return;

        final long now = SystemClock.elapsedRealtime();
        if (resumePollingInFlight) {
            BeltaZaLogger.logger.debug(TAG + " skip resume polling: previous polling still running");
            return;
        }

        // Uses elapsedRealtime, so wall-clock changes do not affect it. For example, a poll
        // started at 4500 and a resume at 5000 give 500 < 1000, so that resume is skipped; since
        // the field starts at 0, the first resume passes once elapsedRealtime reaches 1000.
        if (now - lastResumePollStartedAtMs < RESUME_POLL_THROTTLE_MS) {
            BeltaZaLogger.logger.debug(TAG + " skip resume polling: throttled");
            return;
        }

        // Set synchronously before the poll starts, so a second resume arriving meanwhile returns
        // at the in-flight check.
        resumePollingInFlight = true;
        lastResumePollStartedAtMs = now;

        sheet.showLoading();

        // 3. 轮询 session 支付状态，直到有结果
        SimplePromise.poll(
                        10, 2000,
                        (attemptIndex) -> checkoutApi.requestComponentCheckoutSessionPaymentsQuery(),
                        (value, attemptIndex) -> {
                            CheckoutStatus checkoutStatus = value.data.status;

                            // Stops on any session status other than PROCESSING, without the
                            // order-status and 3DS checks used by the base polling.
                            return checkoutStatus != CheckoutStatus.PROCESSING;
                        }
                )
                .thenAsync(res -> {
                    switch (res.data.status) {
                        case SUCCESS: // 成功
                            return nextActionCallSuccess(res);
                        case EXPIRED:
                            return nextActionCallExpired(res);
                        // A session still PROCESSING after the last attempt is handed to
                        // handleStatusProcessing, which may run 3DS or start the base polling.
                        case PROCESSING:// 处理中，需要轮询，会吗？
                            return handleStatusProcessing(res);
                        default:    // 默认
                            return nextActionAllowInput(res);
                    }
                })
                .then((PaymentResult result) -> {
                    if (result != null) {
                        // Reports through the wrapper stored by requestPayment, so the caller
                        // receives the result on the main thread.
                        this.paymentResultCallback.onResult(result);
                    }

                    return null;
                }).catchError(this.paymentResultCallback::onError)
                .finallyDo(() -> resumePollingInFlight = false);
    }

    /**
     * Builds the Alipay+ configuration from the current conf's gateway merchant id and Alipay+
     * acquirer id, and takes envType from the current environment.
     */
    public static final class AlipayPlusConfiguration extends IAPConfiguration {
        public AlipayPlusConfiguration() {
            super(
                    BeltaZa.getCurrentConf().getGatewayMerchantId(),
                    BeltaZa.getCurrentConf().getAlipayPlusAcquirerId()
            );
            envType = BeltaZa.getCurrentEnv().getAlipayPlusEnvironment();
        }
    }

    public interface AlipayPaymentFormInitCallback {
        void onComplete();

        /**
         * Empty by default, so unless it is overridden, a failure during init leaves no other
         * trace.
         */
        default void onFailed(Throwable t) {
        }
    }
}
