/*
 * Opens the checkout page in a full-screen WebView and returns its result to the app through
 * static callbacks. Callers start it with goPay, goPayWithCallback or a launcher from
 * registerForActivityResult, and each of these stores the payment-result and close-tapped
 * callbacks in static fields. onPaymentResult later reads those fields: a RESULT_CANCELED intent
 * becomes a JSEvent for the close callback, and a RESULT_OK intent with a "paymentResult" extra
 * becomes a PaymentResult. The page talks to the app through the PaymentJSInterface bridge, while
 * a WebChromeClient drives the progress bar and tracks the current URL.
 */
package com.beltaza.android.checkout.wkwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaActivityResultLauncher;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.wkwebview.jsinterfaces.PaymentJSInterface;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.WebBrowserUtils;
import com.beltaza.android.utils.gson.JsonObject;

public class BeltaZaWKWebViewActivity extends Activity {

    // region data
    // 当前 WebView 正在加载的页面 URL（由 WebChromeClient 回调同步）
    private volatile String currentUrl = "";

    /**
     * Returns the URL recorded when the page title last arrived, which can lag behind a navigation
     * that is still in progress.
     */
    public String getCurrentWebviewUrl() {
        return this.currentUrl;
    }
    // endregion

    // region components
    public WebView webview;
    private ProgressBar progressBar;

    /**
     * Appended to the system user agent, after a space, so requests show they come from this
     * payment WebView.
     */
    public static final String BELTAZA_H5_PAYMENT_UA = "BeltaZaPaymentWebview_Android/1.0";
    public static final String webviewPaymentJSInterfaceName = "webviewPaymentJSInterface";
    // endregion

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(false);

        setContentView(R.layout.activity_beltaza_wkwebview);

        webview = findViewById(R.id.beltazaWebview);

        progressBar = findViewById(R.id.beltazaProgressBar);

        // Registered before loadUrl, so the bridge object is present when the checkout page's
        // scripts run.
        webview.addJavascriptInterface(new PaymentJSInterface(webview, this), webviewPaymentJSInterfaceName);

        WebSettings webSettings = webview.getSettings();
        String originUA = webSettings.getUserAgentString() + " ";
        webSettings.setUserAgentString(originUA + BELTAZA_H5_PAYMENT_UA);
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The URL is read from the view when the title arrives, so it follows the page
                // actually shown and not only the URL that was requested.
                currentUrl = view.getUrl();
            }

            // The bar is hidden at 100 and shown again when a new load reports less. For example,
            // progress 30 shows it, 100 hides it, and a later 10 makes it visible again.
            public void onProgressChanged(WebView webview, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The "webUrl" extra is set by the goPay methods.
        String webUrl = getIntent().getStringExtra("webUrl");

        if (webUrl != null && !webUrl.isEmpty()) {
            webview.loadUrl(webUrl);
        } else {
            Toast.makeText(getApplication(), "Url is required", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and closes the activity only when no
        // history is left.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The exit animation is applied right after finish so the panel slides down; 0 gives the
        // screen underneath no entry animation.
        super.finish();
        // 关闭时面板从底部滑出
        overridePendingTransition(
                0,
                R.anim.slide_out_bottom
        );
    }
    // region
    public static int REQUEST_CODE = 1000;

    // 定义回调字段
    private static PaymentResultCallback currentOnPaymentResultCallback = null;
    /**
     * Both callbacks are static, so only the latest launch's callbacks are kept and each launch
     * replaces the earlier ones.
     */
    private static JSEventCallback currentOnCloseTappedCallback = null;

    /**
     * When WebBrowserUtils reports no WebView PaymentRequest support, the checkout URL opens in an
     * external browser and this call's callbacks are not stored. Otherwise the activity starts
     * with REQUEST_CODE, and the caller's onActivityResult has to pass the result to
     * onPaymentResult for the callbacks to fire.
     */
    @Deprecated
    @SuppressLint("WrongConstant")
    public static void goPay(Activity context, String sessionId, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        String url = BeltaZa.getCurrentEnv().getCheckoutWebUrl(sessionId).toString();
        boolean supportPaymentRequest = WebBrowserUtils.isSupportWebViewPaymentRequest();

        if (!supportPaymentRequest) {
            WebBrowserUtils.tryOpenBrowserDefaultChrome(context, url);
            return;
        }
        Intent intent = new Intent(context, BeltaZaWKWebViewActivity.class);
        intent.putExtra("webUrl", url);
        context.startActivityForResult(intent, REQUEST_CODE);
        context.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_none);

        currentOnPaymentResultCallback = onPaymentResultCallback;
        currentOnCloseTappedCallback = onCloseTappedCallback;
    }

    /**
     * 关于支付结果回调的处理
     */
    @Deprecated
    public static void goPay(Activity context, String sessionId, PaymentResultCallback onPaymentResultCallback) {
        // Passes a close-tapped handler that does nothing.
        goPay(context, sessionId, onPaymentResultCallback, (JSEvent jsEvent) -> {
        });
    }

    /**
     * Stores the callbacks now and returns a launcher whose results go to onPaymentResult with
     * REQUEST_CODE, so the request-code check there always passes.
     */
    @Deprecated
    public static BeltaZaActivityResultLauncher registerForActivityResult(ComponentActivity context, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        currentOnPaymentResultCallback = onPaymentResultCallback;
        currentOnCloseTappedCallback = onCloseTappedCallback;

        return new BeltaZaActivityResultLauncher(
                context,
                (resultCode, data) -> onPaymentResult(REQUEST_CODE, resultCode, data)
        );
    }

    public static BeltaZaActivityResultLauncher registerForActivityResult(ComponentActivity context, PaymentResultCallback onPaymentResultCallback) {
        // A null close callback means cancel results reach no one, because onPaymentResult checks
        // it for null.
        return registerForActivityResult(context, onPaymentResultCallback, null);
    }
    // endregion

    /**
     * 唤起支付界面
     * (带返回事件回调)
     */
    public static void goPayWithCallback(ComponentActivity context, String sessionId, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        // A ComponentActivity accepts registrations only before it reaches STARTED, and androidx
        // throws IllegalStateException otherwise, so this method has to be called that early. A
        // new registration is made on every call.
        ActivityResultLauncher<Intent> activityResultLauncher = context.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent data = result.getData();
                        // Results without data or without the "paymentResult" extra stop here; a
                        // result that has the extra is forwarded with its own code, so a close
                        // reaches the close-tapped callback.
                        if (data != null) {
                            String paymentResultString = data.getStringExtra(BeltaZaWKWebViewActivityResultIntentExtraFieldName);
                            if (paymentResultString != null) {
                                onPaymentResult(REQUEST_CODE, result.getResultCode(), data);
                            }
                        }
                    }
                });
        currentOnPaymentResultCallback = onPaymentResultCallback;
        currentOnCloseTappedCallback = onCloseTappedCallback;
        Intent intent = new Intent(context, BeltaZaWKWebViewActivity.class);
        intent.putExtra("webUrl", BeltaZa.getCurrentEnv().getCheckoutWebUrl(sessionId).toString());
        activityResultLauncher.launch(intent);
    }

    public static final String BeltaZaWKWebViewActivityResultIntentExtraFieldName = "paymentResult";

    /**
     * 关于支付结果回调的处理
     */
    public static void goPayWithCallback(ComponentActivity context, String sessionId, PaymentResultCallback onPaymentResultCallback) {
        goPayWithCallback(context, sessionId, onPaymentResultCallback, (JSEvent jsEvent) -> {
        });
    }

    /**
     * 透传支付结果与关闭事件
     */

    public static void onPaymentResult(int requestCode, int resultCode, Intent data) {
        BeltaZaLogger.logger.info("onPaymentResult: ");
        // A cancel goes to the close-tapped callback as a JSEvent parsed from the "paymentResult"
        // extra, or as an UNKNOWN event with empty data when no intent came back.
        if (resultCode == Activity.RESULT_CANCELED) {
            JSEvent result = new JSEvent(JSEvent.JSEventType.UNKNOWN, new JsonObject());
            if (data != null) {
                String resultString = data.getStringExtra(BeltaZaWKWebViewActivityResultIntentExtraFieldName);
                result = JSEvent.fromString(resultString);
            }

            if (currentOnCloseTappedCallback != null) {
                currentOnCloseTappedCallback.invoke(result);
            }
            return;
        }

        // Any other result needs RESULT_OK, an intent and the extra; otherwise nothing is
        // reported.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        if (!data.hasExtra(BeltaZaWKWebViewActivityResultIntentExtraFieldName)) {
            return;
        }

        // The request code is checked only here, so a cancel result with any request code still
        // reaches the close callback.
        if (requestCode == REQUEST_CODE) {
            String resultString = data.getStringExtra(BeltaZaWKWebViewActivityResultIntentExtraFieldName);
            PaymentResult result = PaymentResult.fromString(resultString);

            if (currentOnPaymentResultCallback != null) {
                currentOnPaymentResultCallback.onResult(result);
            }
        }
    }
}
