/*
 * Stand-in for the Alipay+ client SDK: one event of the payment sheet.
 */
package com.iap.cashier.callback;

public class IAPPaymentSheetEvent {
    public final String name;
    public final String message;

    public IAPPaymentSheetEvent(String name, String message) {
        this.name = name;
        this.message = message;
    }
}
