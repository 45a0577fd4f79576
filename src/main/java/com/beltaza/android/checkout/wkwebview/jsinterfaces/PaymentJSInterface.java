/*
 * Bridge that the checkout page calls to end a payment. Each callback first checks the host of the
 * activity's current page URL. It then wraps the page's JSON in a PaymentResult or JSEvent, with a
 * status fixed by the method that was called, sets that as the activity result and finishes the
 * activity. The constructor also turns on JavaScript, DOM storage and database storage, plus the
 * Payment Request API where the WebView supports it. The no-argument overloads forward an empty
 * JSON object.
 */
package com.beltaza.android.checkout.wkwebview.jsinterfaces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.wkwebview.JSEvent;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebViewActivity;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.gson.JsonObject;

public class PaymentJSInterface extends JSInterfaceBase {
    public static final String TAG = "PaymentJSInterface";

    private final BeltaZaWKWebViewActivity contextActivity;

    @SuppressLint("SetJavaScriptEnabled")
    public PaymentJSInterface(WebView webview, BeltaZaWKWebViewActivity contextActivity) {
        super(webview);

        this.contextActivity = contextActivity;

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // WebSettingsCompat throws on a WebView that lacks the feature, so support is checked
        // first.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
            WebSettingsCompat.setPaymentRequestEnabled(webSettings, true);
        }
    }

    @JavascriptInterface
    public void onSuccess(String jsonString) {
        if (!isAllowedHost()) return;

        // Fallback if parsing fails: UNKNOWN status, empty result and empty message, so the
        // activity still receives a result and finishes.
        PaymentResult paymentResult = new PaymentResult(
                PaymentResult.Status.UNKNOWN, new JsonObject(), "");

        try {
            // parse and clone
            paymentResult = PaymentResult.fromString(jsonString);
            // Rebuilt so the status is always SUCCESS, whatever status the JSON carried; result
            // and message are kept.
            paymentResult = new PaymentResult(
                    PaymentResult.Status.SUCCESS,
                    paymentResult.getResult(),
                    paymentResult.getMessage());
        } catch (Exception e) {
            // Failures are only logged, and the fallback is delivered below.
            BeltaZaLogger.logger.error("onSuccess: ", e);
        }

        // RESULT_OK is also used for expired and failed payments; the caller tells them apart by
        // the status inside paymentResult.
        contextActivity.setResult(Activity.RESULT_OK, this.makeCallbackIntent(paymentResult.getPaymentResultObj()));
        contextActivity.finish();
    }

    @JavascriptInterface
    public void onExpired(String jsonString) {
        if (!isAllowedHost()) return;

        PaymentResult paymentResult = new PaymentResult(
                PaymentResult.Status.UNKNOWN, new JsonObject(), "");

        try {
            // parse and clone
            paymentResult = PaymentResult.fromString(jsonString);
            // Status forced to EXPIRED, keeping the parsed result and message.
            paymentResult = new PaymentResult(
                    PaymentResult.Status.EXPIRED,
                    paymentResult.getResult(),
                    paymentResult.getMessage());
        } catch (Exception e) {
            BeltaZaLogger.logger.error("onExpired: ", e);
        }

        contextActivity.setResult(Activity.RESULT_OK, this.makeCallbackIntent(paymentResult.getPaymentResultObj()));
        contextActivity.finish();
    }

    @JavascriptInterface
    public void onExpired() {
        this.onExpired("{}");
    }

    @JavascriptInterface
    public void onFail(String jsonString) {
        if (!isAllowedHost()) return;

        PaymentResult paymentResult = new PaymentResult(
                PaymentResult.Status.UNKNOWN, new JsonObject(), "");

        try {
            // parse and clone
            paymentResult = PaymentResult.fromString(jsonString);
            // Status forced to ERROR, yet the activity result below is still RESULT_OK.
            paymentResult = new PaymentResult(
                    PaymentResult.Status.ERROR,
                    paymentResult.getResult(),
                    paymentResult.getMessage());
        } catch (Exception e) {
            BeltaZaLogger.logger.error("onFail: ", e);
        }

        contextActivity.setResult(Activity.RESULT_OK, this.makeCallbackIntent(paymentResult.getPaymentResultObj()));
        contextActivity.finish();
    }

    @JavascriptInterface
    public void onCloseTapped(String jsonString) {
        if (!isAllowedHost()) return;

        // Fallback event of type UNKNOWN with empty data, used when the JSON cannot be parsed.
        JSEvent jsEvent = new JSEvent(JSEvent.JSEventType.UNKNOWN, new JsonObject());
        try {
            jsEvent = JSEvent.fromString(jsonString);
            jsEvent = new JSEvent(JSEvent.JSEventType.CLOSE_TAPPED, jsEvent.getData());
        } catch (Exception e) {
            BeltaZaLogger.logger.error("onCloseTapped: ", e);
        }

        // Closing is the only path here that reports RESULT_CANCELED.
        contextActivity.setResult(Activity.RESULT_CANCELED, this.makeCallbackIntent(jsEvent.getJsEventObj()));
        contextActivity.finish();
    }

    @JavascriptInterface
    public void onCloseTapped() {
        this.onCloseTapped("{}");
    }

    @Override
    protected Boolean isAllowedHost() {
        // The URL comes from the activity's record of the current page, not from the WebView.
        return super.isAllowedHost(contextActivity.getCurrentWebviewUrl());
    }
}
