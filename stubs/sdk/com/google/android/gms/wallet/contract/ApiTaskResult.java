/*
 * Stand-in for Google Pay's wallet API: a finished task as a status and its result.
 */
package com.google.android.gms.wallet.contract;

import com.google.android.gms.common.api.Status;

public final class ApiTaskResult<T> {
    private final Status status;
    private final T result;

    ApiTaskResult(Status status, T result) {
        this.status = status;
        this.result = result;
    }

    public Status getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }
}
