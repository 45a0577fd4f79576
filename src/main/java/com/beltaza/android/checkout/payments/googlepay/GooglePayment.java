/*
 * Runs a Google Pay checkout. Construction gets a CheckoutViewModel from the activity, observes
 * whether Google Pay can be used so the button can be revealed, and registers an activity result
 * launcher for the payment sheet. requestPayment fetches session info, stores it, asks the view
 * model for a load-payment-data task and launches the sheet when that task completes. The launcher
 * callback routes by status code to success, error or cancel. On success the Google token and
 * billing data are sent as a session payment, and the PaymentResult goes to the callback stored by
 * requestPayment.
 */
package com.beltaza.android.checkout.payments.googlepay;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.button.ButtonOptions;
import com.google.android.gms.wallet.button.PayButton;
import com.google.android.gms.wallet.contract.TaskResultContracts;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.GooglePaymentData;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.ui.component.googlepay.GooglePaymentForm;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.PerformanceUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.Locale;

import org.json.JSONException;

public final class GooglePayment extends PaymentBase {
    public static final String TAG = "GooglePayment";

    private GooglePaymentForm googlePaymentForm;
    private PayButton googlePayButton;

    /**
     * Activity-scoped through ViewModelProvider, so instances built for the same activity share
     * one model.
     */
    private final CheckoutViewModel model;
    private OnCanUseGooglePayCallback onCanUseGooglePayCallback;

    private final ActivityResultLauncher<Task<PaymentData>> googlePaymentDataLauncher;
    /**
     * Null until requestPayment runs; while it is null, handleError, handleUserCanceled and
     * handlePaymentSuccess report nothing to a caller.
     */
    private PaymentResultCallback paymentResultCallback;

    /**
     * Stored by requestPayment and read by handlePaymentSuccess to build the payload, so it must
     * be set before the sheet returns success.
     */
    private ResultComponentCheckoutApiSessionInfo checkoutSessionInfoData;

    private GooglePayment(ComponentActivity context) {
        super(context);
        model = new ViewModelProvider(context).get(CheckoutViewModel.class);
        // handleCanUseGooglePay runs whenever the LiveData delivers a value while the activity is
        // active.
        model.canUseGooglePay.observe(context, this::handleCanUseGooglePay);

        // AndroidX requires registerForActivityResult before the activity reaches STARTED, so
        // GooglePayment must be constructed early, for example in onCreate.
        googlePaymentDataLauncher =
                context.registerForActivityResult(new TaskResultContracts.GetPaymentDataResult(), result -> {
                    int statusCode = result.getStatus().getStatusCode();
                    Monitor.monitor.recordLogStep("GooglePayment::onPaymentData", new JsonObject().fluentPut("csCode", result.getStatus().toString()));
                    // SUCCESS goes on to submit the payment, CANCELED goes to handleUserCanceled,
                    // DEVELOPER_ERROR passes the status message to handleError, and any other code
                    // gets a fixed message.
                    switch (statusCode) {
                        case CommonStatusCodes.SUCCESS:
                            handlePaymentSuccess(result.getResult());
                            break;
                        case CommonStatusCodes.DEVELOPER_ERROR:
                            handleError(statusCode, result.getStatus().getStatusMessage());
                            break;
                        case CommonStatusCodes.CANCELED:
                            handleUserCanceled(statusCode);
                            break;
                        default:
                            handleError(statusCode, "Unexpected non API exception when trying to deliver the task result to an activity!");
                    }
                });
    }

    public GooglePayment(ComponentActivity context, GooglePaymentForm googlePaymentForm, View.OnClickListener onGooglePayButtonClickListener) {
        this(context, googlePaymentForm, onGooglePayButtonClickListener, null);
    }

    public GooglePayment(ComponentActivity context, GooglePaymentForm googlePaymentForm, View.OnClickListener onGooglePayButtonClickListener, @Nullable OnCanUseGooglePayCallback onCanUseGooglePayCallback) {
        this(context);
        this.googlePaymentForm = googlePaymentForm;
        try {
            // Initializes the button with allowed payment methods built from a default session
            // info, then hides it until handleCanUseGooglePay shows it.
            this.googlePayButton = this.googlePaymentForm.getGooglePayButton();
            PerformanceUtils perf = new PerformanceUtils("GPayment construct");
            googlePayButton.initialize(ButtonOptions.newBuilder().setAllowedPaymentMethods(PaymentsUtil.getAllowedPaymentMethods().toString()).build());
            perf.logTime("initialize end");
            // INVISIBLE keeps the button's layout space while it is hidden.
            googlePayButton.setVisibility(View.INVISIBLE);
            this.googlePaymentForm.setGooglePayButtonOnClickListener(onGooglePayButtonClickListener);
            this.onCanUseGooglePayCallback = onCanUseGooglePayCallback;
        } catch (JSONException e) {
            Monitor.monitor.sendError(e);
            BeltaZaLogger.logger.error("GooglePayment: ", e);
        }
    }

    @Override
    public PaymentMethodName getPaymentMethodName() {
        return PaymentMethodName.GOOGLE_PAY;
    }

    /**
     * Wraps the caller's callback so it runs on the main thread; onError also reports to Monitor.
     * Each call replaces the stored callback.
     */
    public void requestPayment(String checkoutSessionId, PaymentResultCallback paymentResultCallback) {
        Monitor.monitor.recordLogStep("GooglePayment::requestPayment");
        PaymentResultCallback onPayCallback = this.paymentResultCallback = CallbackUtils.mainThreadProxyWrap(new PaymentResultCallback() {
            @Override
            public void onResult(PaymentResult paymentResult) {
                Monitor.monitor.recordLogStep("GooglePayment PaymentResultCallback::onResult");
                paymentResultCallback.onResult(paymentResult);
            }

            @Override
            public void onError(Throwable e) {
                Monitor.monitor.sendError(e);
                paymentResultCallback.onError(e);
            }

            @Override
            public void onUserCanceled(@Nullable PaymentBase paymentSource, @Nullable JsonObject extraData) {
                Monitor.monitor.recordLogStep("GooglePayment PaymentResultCallback::onUserCanceled");
                paymentResultCallback.onUserCanceled(paymentSource, extraData);
            }
        }, PaymentResultCallback.class);
        // setCheckoutSessionId returns the api, so the fetch chains on it; the session info
        // response is handled on the main thread.
        checkoutApi.setCheckoutSessionId(checkoutSessionId).requestComponentCheckoutSessionInfo(onPayCallback)
                .thenOnMain((result) -> {
                    if (result != null) {
                        // Kept for handlePaymentSuccess, which builds the payment payload from it.
                        checkoutSessionInfoData = result.data;
                        Task<PaymentData> task = model.getLoadPaymentDataTask(checkoutSessionInfoData);
                        // The sheet opens only when the task completes, and its outcome comes back
                        // through the launcher registered in the constructor.
                        task.addOnCompleteListener(googlePaymentDataLauncher::launch);
                    }
                    return null;
                })
                .catchError(onPayCallback::onError);
    }

    /**
     * A null PaymentData is ignored and no callback is made.
     */
    private void handlePaymentSuccess(@Nullable PaymentData paymentData) {
        if (paymentData == null) {
            return;
        }
        try {
            GooglePaymentData googlePaymentData = GooglePaymentData.from(paymentData);
            CheckoutPayment p = new CheckoutPayment();
            p.paymentMethod = PaymentMethodName.GOOGLE_PAY.toString();
            // Only Google Pay's token data is sent as payment details; the billing details come
            // from Bill.from.
            p.tokenData = googlePaymentData.getTokenDataSafe();
            PayloadCheckoutApiSessionPayments payload = PayloadCheckoutApiSessionPayments.from(context, checkoutApi.getClientKey(), checkoutSessionInfoData, "",
                    p, Bill.from(googlePaymentData),
                    new Address(), "");

            // Without a callback from requestPayment, the payload is built but never sent.
            if (paymentResultCallback != null) {
                payload.fillFraudDetectionId(context)
                        .thenAsync(filledPayload -> {
                            return checkoutApi.createCheckoutSessionPayments(filledPayload);
                        })
                        .thenAsync(this::handleSessionPaymentSuccess)
                        .thenAsync(result -> {
                            // Delivered after PaymentBase.handleSessionPaymentSuccess has turned
                            // the response into a PaymentResult; any earlier rejection goes to
                            // onError instead.
                            paymentResultCallback.onResult(result);
                            return SimplePromise.resolve(result);
                        })
                        .catchError(paymentResultCallback::onError);

            }
            Monitor.monitor.recordLogStep("GooglePayment::handlePaymentSuccess");
        } catch (Exception e) {
            Monitor.monitor.sendError(e);
            BeltaZaLogger.logger.error("handlePaymentSuccess", e);
        }
    }

    private void handleCanUseGooglePay(boolean canUseGooglePay) {
        // The button is shown whether or not Google Pay can be used; a false value is only tracked
        // and passed on to the optional callback.
        googlePayButton.setVisibility(View.VISIBLE);
        if (!canUseGooglePay) {
            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("googlePay:canNotUse"));
        }
        if (onCanUseGooglePayCallback != null) {
            onCanUseGooglePayCallback.invoke(canUseGooglePay);
        }
    }

    private void handleError(int statusCode, @Nullable String message) {
        // Example: statusCode 7 with a null message gives "Error code: 7, Message: null";
        // Locale.US keeps the digit format the same whatever the device locale.
        String errMsg = String.format(Locale.US, "Error code: %d, Message: %s", statusCode, message);
        BeltaZaLogger.logger.error("handleError: loadPaymentData failed " + errMsg);
        if (paymentResultCallback != null) {
            paymentResultCallback.onError(new BeltaZaException(errMsg));
        }
    }

    private void handleUserCanceled(int statusCode) {
        if (paymentResultCallback != null) {
            // Passes this instance as the source and the status code as extra data.
            paymentResultCallback.onUserCanceled(this, new JsonObject().fluentPut("statusCode", statusCode));
        }
    }

    @Override
    public SimplePromise<CheckoutApi.CSPaymentsResponse> doShowMessage(CheckoutApi.CSPaymentsResponse result) {
        // Unlike the card flow, the error is set on the calling thread without posting to the main
        // thread, and then PaymentBase continues.
        googlePaymentForm.setError(new BeltaZaException(result.data.getResponseErrorMsgSafe()));
        return super.doShowMessage(result);
    }

    public interface OnCanUseGooglePayCallback {
        void invoke(boolean canUseGooglePay);
    }
}
