/*
 * Runs a bank card checkout. init binds a CardPaymentForm and a session id, and may fetch session
 * info to configure the form's fields. requestPayment validates the form, fetches session info
 * again, encrypts the card data with the session's public key and submits the payment. Results,
 * errors and cancels reach the caller through a main-thread proxy, which also logs to Monitor and
 * shows errors on the form. init must run before requestPayment, because requestPayment and
 * submitCardPayments read cardPaymentForm, which only init sets.
 */
package com.beltaza.android.checkout.payments.card;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.CardPaymentInfo;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.ui.component.card.CardPaymentForm;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.JsonObject;
import com.beltaza.android.utils.sec.CardEncryptor;

import java.util.List;

public class BankCardPayment extends PaymentBase {
    public static final String TAG = "BankCardPayment";
    public static final String PAYMENT_METHOD_NAME = "BANKCARD";

    /**
     * Set only by init, and read by submitCardPayments, requestPayment and doShowMessage.
     */
    private CardPaymentForm cardPaymentForm;
    /**
     * Holds the main-thread-wrapped callback from the latest requestPayment call; each call
     * replaces it.
     */
    private PaymentResultCallback paymentResultCallback;

    public BankCardPayment(ComponentActivity context) {
        super(context);
    }

    @Override
    protected PaymentMethodName getPaymentMethodName() {
        return PaymentMethodName.BANKCARD;
    }



    /**
     * Turns the form's callback-based validation into a promise: onSuccess resolves with the
     * per-field result list and onError rejects, so the caller can chain on it.
     */
    private SimplePromise<List<Boolean>> validateForm(CardPaymentForm cardPaymentForm) {
        return new SimplePromise<>((resolve, reject) -> cardPaymentForm.validate(new CardPaymentForm.OnFormAfterValidateCallback() {
            @Override
            public void onSuccess(List<Boolean> resultArray) {
                resolve.resolve(resultArray);
            }

            @Override
            public void onError(Throwable e) {
                reject.reject(e);
            }
        }));
    }

    @Nullable
    private SimplePromise<PaymentResult> submitCardPayments(CheckoutApi.CCSInfoResponse result) {
        // Returns null rather than a promise when there is no session response.
        if (result == null) return null;

        try {
            // The public key comes from the current session info, so each payment is encrypted
            // with that session's key; an encryptor error is caught below.
            CardEncryptor cardEncryptor = new CardEncryptor(result.data.pubKey);
            CardPaymentInfo cardPaymentInfo = cardPaymentForm.getCardPaymentInfo();
            Bill billAddress = cardPaymentForm.getBillAddressInfo();
            // Copies the email entered with the card onto the billing info, so the payload's bill
            // carries it.
            billAddress.email = cardPaymentInfo.email;
            PayloadCheckoutApiSessionPayments payload = PayloadCheckoutApiSessionPayments.from(
                    context, checkoutApi.getClientKey(), null,
                    "", CheckoutPayment.from(cardPaymentInfo, cardEncryptor),
                    billAddress, new Address(), "");
            // The session id and encrypted AES key are set after from(...); the key comes from the
            // same CardEncryptor that was passed to CheckoutPayment.from.
            payload.sessionId = checkoutApi.getCheckoutSessionId();
            payload.encryptAesKey = cardEncryptor.getEncryptedAesKeyBase64();
            // Order: fill the fraud detection id, then create the session payment, then let
            // PaymentBase.handleSessionPaymentSuccess turn the response into a PaymentResult.
            return payload.fillFraudDetectionId(context)
                    .thenAsync(
                            filledPayload -> checkoutApi.createCheckoutSessionPayments(filledPayload))
                    .thenAsync(
                            this::handleSessionPaymentSuccess);
        } catch (Exception e){
            // Any synchronous exception becomes a rejected promise, so requestPayment's catchError
            // sends it to onError.
            return SimplePromise.reject(e);
        }
    }

    public void requestPayment(@NonNull PaymentResultCallback paymentResultCallback) {
        Monitor.monitor.recordLogStep("BankCardPayment::requestPayment");
        cardPaymentForm.clearAllInputFocus();
        // The wrapper makes the caller's methods run on the main thread; onError also reports to
        // Monitor and shows the error on the form.
        PaymentResultCallback payCallback = this.paymentResultCallback = CallbackUtils.mainThreadProxyWrap(new PaymentResultCallback() {
            @Override
            public void onResult(PaymentResult paymentResult) {
                Monitor.monitor.recordLogStep("BankCardPayment PaymentResultCallback::onResult");
                paymentResultCallback.onResult(paymentResult);
            }

            @Override
            public void onError(Throwable e) {
                Monitor.monitor.sendError(e);
                cardPaymentForm.setError(e);
                paymentResultCallback.onError(e);
            }

            @Override
            public void onUserCanceled(@Nullable PaymentBase paymentSource, @Nullable JsonObject extraData) {
                Monitor.monitor.recordLogStep("BankCardPayment PaymentResultCallback::onUserCanceled");
                paymentResultCallback.onUserCanceled(paymentSource, extraData);
            }
        }, PaymentResultCallback.class);

        // Chain: validate, fetch session info with payCallback, submit, then deliver. resultArray
        // is not read here, so only a rejected validation stops the chain. Any rejection along the
        // way ends in payCallback.onError.
        this.validateForm(cardPaymentForm)
                .thenAsync(resultArray -> {
                    return checkoutApi.requestComponentCheckoutSessionInfo(payCallback);
                })
                .thenAsync(
                        sessionInfoResponse -> {
                            return submitCardPayments(sessionInfoResponse);
                        })
                .then(result -> {
                    // A null result comes from submitCardPayments when there was no session
                    // response, and nothing is delivered then.
                    if (result != null) {
                        payCallback.onResult(result);
                    }
                    return null;
                })
                .catchError(
                        payCallback::onError
                );
    }

    @Override
    public SimplePromise<CheckoutApi.CSPaymentsResponse> doShowMessage(CheckoutApi.CSPaymentsResponse result) {
        // The form error is posted to the main thread, and PaymentBase then continues its own
        // handling of the response.
        CallbackUtils.runOnMain(()-> cardPaymentForm.setError(new BeltaZaException(result.data.getResponseErrorMsgSafe())));
        return super.doShowMessage(result);
    }

    /**
     * Stores the form and session id, then fetches session info only when the form's field
     * behavior is not completed; otherwise neither callback is ever invoked. On success onComplete
     * runs first on the main thread, and field behavior is applied only when the status is
     * PROCESSING. Failures go to onFailed. Returns this so calls can be chained.
     */
    public BankCardPayment init(CardPaymentForm cardPaymentForm, @NonNull String checkoutSessionId, @NonNull CardPaymentFormInitCallback initCallback) {
        this.cardPaymentForm = cardPaymentForm;
        this.checkoutApi.setCheckoutSessionId(checkoutSessionId);
        CardPaymentFormInitCallback iCallback = CallbackUtils.mainThreadProxyWrap(initCallback, CardPaymentFormInitCallback.class);
        if(this.cardPaymentForm.fieldsBehaviorNotCompleted()){
            this.checkoutApi.requestComponentCheckoutSessionInfo()
                    .thenOnMain(res->{
                        iCallback.onComplete(res);
                        if (res.data.status == CheckoutStatus.PROCESSING) {
                            cardPaymentForm.applyFieldsBehavior(res.data);
                        }
                    return null;
                })
                    .catchError(iCallback::onFailed);
        }
        return this;
    }

    public interface CardPaymentFormInitCallback{
        void onComplete(CheckoutApi.CCSInfoResponse response);
        /**
         * Does nothing by default, so a failed fetch is silent unless the caller overrides this.
         */
        default void onFailed (Throwable t){}
    }
}
