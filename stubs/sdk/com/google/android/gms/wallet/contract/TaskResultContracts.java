/*
 * Stand-in for Google Pay's wallet API: the activity result contract that turns a finished
 * payment data task into an ApiTaskResult. Every task here finishes without a screen of its own,
 * so the result is given at once, without an activity.
 */
package com.google.android.gms.wallet.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;

public final class TaskResultContracts {
    private TaskResultContracts() {
    }

    public static final class GetPaymentDataResult extends ActivityResultContract<Task<PaymentData>, ApiTaskResult<PaymentData>> {
        @Override
        public Intent createIntent(Context context, Task<PaymentData> input) {
            return new Intent();
        }

        @Override
        public ApiTaskResult<PaymentData> parseResult(int resultCode, Intent intent) {
            return new ApiTaskResult<>(new Status(CommonStatusCodes.CANCELED), null);
        }

        @Override
        public SynchronousResult<ApiTaskResult<PaymentData>> getSynchronousResult(Context context, Task<PaymentData> input) {
            if (input.isSuccessful()) {
                return new SynchronousResult<>(new ApiTaskResult<>(Status.RESULT_SUCCESS, input.getResult()));
            }
            Exception e = input.getException();
            Status status = e instanceof ApiException ? ((ApiException) e).getStatus()
                    : new Status(CommonStatusCodes.INTERNAL_ERROR, e == null ? null : e.getMessage());
            return new SynchronousResult<>(new ApiTaskResult<>(status, null));
        }
    }
}
