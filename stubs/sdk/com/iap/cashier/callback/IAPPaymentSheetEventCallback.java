/*
 * Stand-in for the Alipay+ client SDK: the listener of the payment sheet's events.
 */
package com.iap.cashier.callback;

public interface IAPPaymentSheetEventCallback {
    void onEvent(IAPPaymentSheetEvent event);
}
