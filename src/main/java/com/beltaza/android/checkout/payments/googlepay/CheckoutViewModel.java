/*
 * Holds the Google Pay client for the activity: asks once whether Google Pay can be used and
 * publishes the answer in canUseGooglePay (false also when the question fails), and starts the
 * payment data request for a session.
 */
package com.beltaza.android.checkout.payments.googlepay;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;

public class CheckoutViewModel extends AndroidViewModel {
    public final MutableLiveData<Boolean> canUseGooglePay = new MutableLiveData<>();

    private final PaymentsClient paymentsClient;

    public CheckoutViewModel(@NonNull Application application) {
        super(application);
        paymentsClient = PaymentsUtil.createPaymentsClient(application);
        fetchCanUseGooglePay();
    }

    private void fetchCanUseGooglePay() {
        paymentsClient.isReadyToPay(IsReadyToPayRequest.fromJson(String.valueOf(PaymentsUtil.getIsReadyToPayRequest())))
                .addOnCompleteListener(task -> canUseGooglePay.setValue(task.isSuccessful() && Boolean.TRUE.equals(task.getResult())));
    }

    public Task<PaymentData> getLoadPaymentDataTask(ResultComponentCheckoutApiSessionInfo sessionInfo) {
        return paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(String.valueOf(PaymentsUtil.getPaymentDataRequest(sessionInfo))));
    }
}
