/*
 * Stand-in for the Alipay+ client SDK (com.iap), which no registry serves; its payment sheet hands
 * the user to a wallet app, which is not on this machine. The sheet shows (EVENT_SHOW_SUCCESS) and
 * answers as the user's cancel (EVENT_USER_CANCEL) unless sheetPays is set (by test code only);
 * then it pays: it confirms the order at the payment data's confirm_url, as the wallet's network
 * would, and reports EVENT_PAYMENT_SUCCESS, or EVENT_PAYMENT_FAILED when the confirmation fails.
 * Without a configuration or payment data it reports EVENT_THROW_EXCEPTION. Events arrive on the
 * main thread.
 */
package com.iap.alipayplusclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iap.basic.alipay.config.IAPConfiguration;
import com.iap.cashier.callback.IAPPaymentSheetEvent;
import com.iap.cashier.callback.IAPPaymentSheetEventCallback;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

public final class AlipayPlusClient {
    /** The user's answer on the sheet: false is a cancel. Only tests set it. */
    public static volatile boolean sheetPays = false;

    private static IAPConfiguration configuration;

    private AlipayPlusClient() {
    }

    public static void setConfiguration(IAPConfiguration iapConfiguration) {
        configuration = iapConfiguration;
    }

    public static void showPaymentSheet(Context context, String paymentData, IAPPaymentSheetEventCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (configuration == null || paymentData == null || paymentData.isEmpty()) {
            main.post(() -> callback.onEvent(new IAPPaymentSheetEvent("EVENT_THROW_EXCEPTION", "No configuration or payment data")));
            return;
        }
        main.post(() -> callback.onEvent(new IAPPaymentSheetEvent("EVENT_SHOW_SUCCESS", null)));
        if (!sheetPays) {
            main.post(() -> callback.onEvent(new IAPPaymentSheetEvent("EVENT_USER_CANCEL", "User closed the payment sheet")));
            return;
        }
        new Thread(() -> {
            IAPPaymentSheetEvent result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(new JSONObject(paymentData).getString("confirm_url")).openConnection();
                connection.setRequestMethod("POST");
                int code = connection.getResponseCode();
                connection.disconnect();
                result = code == 200 ? new IAPPaymentSheetEvent("EVENT_PAYMENT_SUCCESS", null)
                        : new IAPPaymentSheetEvent("EVENT_PAYMENT_FAILED", "Confirmation answered " + code);
            } catch (Exception e) {
                result = new IAPPaymentSheetEvent("EVENT_PAYMENT_FAILED", e.getMessage());
            }
            IAPPaymentSheetEvent event = result;
            main.post(() -> callback.onEvent(event));
        }).start();
    }
}
