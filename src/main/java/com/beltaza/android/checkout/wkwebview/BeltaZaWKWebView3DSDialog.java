/*
 * Shows a 3DS verification page in a WebView inside an AlertDialog and turns the page's outcome
 * into a SimplePromise. show() installs the event callback before the dialog is displayed;
 * onCreate then builds the WebView, registers the ThreeDSJSInterface bridge, tags the user agent
 * and loads the URL. The toolbar close item, or any caller of handleWebViewFinished or
 * handleWebViewCanceled, ends the flow by dismissing the dialog and notifying the callback, and
 * both dismiss and onStop tear the WebView down. The WebViewClient callbacks keep currentUrl up to
 * date and report main-frame network, HTTP and SSL errors to Monitor.
 */
package com.beltaza.android.checkout.wkwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.wkwebview.jsinterfaces.ThreeDSJSInterface;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.JsonObject;

public class BeltaZaWKWebView3DSDialog extends AlertDialog {

    public static final String TAG = "PayKKaWKWebView3DSDialog";

    // region data
    // 当前 WebView 正在加载的页面 URL（由 WebViewClient 回调同步）
    private volatile String currentUrl = "";
    // WebView 加载URL
    private final String url;
    // endregion

    // region components
    private MaterialToolbar toolbar;
    /**
     * destroyWebView sets this to null, so every later use has to check it.
     */
    private WebView webview;

    /**
     * Appended after the system user agent and a space, which marks the requests made from this
     * dialog's WebView.
     */
    public static final String BELTAZA_H5_PAYMENT_UA = "BeltaZa3DSWebview_Android/1.0";

    /**
     * The name under which ThreeDSJSInterface is exposed to page scripts as a global object.
     */
    public static final String webview3DSJSInterfaceName = "webview3DSJSInterface";

    /**
     * Set by show() before the dialog appears; if the dialog is shown any other way this stays
     * null, and the finish and cancel handlers then do nothing.
     */
    private EventCallback eventCallback;

    // endregion

    public BeltaZaWKWebView3DSDialog(@NonNull Context context, @NonNull String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and set as the dialog content at the end of onCreate, after
        // the WebView is configured.
        View contentView = inflater.inflate(R.layout.view_beltaza_dialog_beltaza_wkwebview, null, false);

        toolbar = contentView.findViewById(R.id.beltazaWebviewToolbar);
        webview = contentView.findViewById(R.id.beltazaWebview);

        // 系统关闭图标
        toolbar.getMenu().add("close").setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Only "close" is consumed; "refresh" reloads the page but still returns false.
        toolbar.setOnMenuItemClickListener(item -> {
            String title = String.valueOf(item.getTitle());
            if ("refresh".equals(title)) {
                if (webview != null) {
                    webview.reload();
                }
                return false;
            } else if ("close".equals(title)) {
                handleWebViewCanceled();
                return true;
            }
            return false;
        });

        // This static switch turns off remote DevTools inspection for every WebView in the app
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        // Registered before the first loadUrl, so the object is present when the page's scripts
        // run.
        webview.addJavascriptInterface(new ThreeDSJSInterface(webview, this), webview3DSJSInterfaceName);
        
        WebSettings webSettings = webview.getSettings();

        // The original agent is kept on its own because the ActionEnter record below also reports
        // it.
        String originUA = webSettings.getUserAgentString();
        webSettings.setUserAgentString(originUA + " " + BELTAZA_H5_PAYMENT_UA);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Several callbacks write currentUrl, so it holds whichever page start, finish,
                // navigation or error happened last.
                currentUrl = url;
                BeltaZaLogger.logger.info("onPageStarted: url = " + currentUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    currentUrl = request.getUrl().toString();
                }
                // Returning false lets the WebView load every navigation itself; only the URL is
                // recorded.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored, and only
                // failures of the page itself are reported; a null request is still reported.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                // Falls back to the last known page URL when the request carries none.
                String failingUrl =
                        (request != null && request.getUrl() != null)
                                ? request.getUrl().toString()
                                : currentUrl;
                currentUrl = failingUrl;
                
                Integer code = error != null ? error.getErrorCode() : null;
                String description =
                        (error != null && error.getDescription() != null)
                                ? error.getDescription().toString()
                                : null;
                reportWebViewLoadError("net_error", failingUrl, code, description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                String failingUrl =
                        (request != null && request.getUrl() != null)
                                ? request.getUrl().toString()
                                : currentUrl;
                currentUrl = failingUrl;

                Integer code =
                        errorResponse != null ? errorResponse.getStatusCode() : null;
                String description =
                        errorResponse != null ? errorResponse.getReasonPhrase() : null;
                reportWebViewLoadError("http_error", failingUrl, code, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String failingUrl =
                        (error != null && error.getUrl() != null)
                                ? error.getUrl()
                                : currentUrl;
                currentUrl = failingUrl;

                // getPrimaryError gives the most severe SslError code, which is reported as
                // errorCode.
                Integer code = error != null ? error.getPrimaryError() : null;
                String description =
                        error != null ? error.toString() : null;
                reportWebViewLoadError("ssl_error", failingUrl, code, description);

                // The base implementation cancels the handler, so the page does not load after an
                // SSL error; the report is sent before that.
                super.onReceivedSslError(view, handler, error);
            }
            
        });
        
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);
        webview.requestFocusFromTouch();
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);

        // With no URL nothing loads and no enter action is recorded, but the dialog still opens
        // with a blank WebView.
        if (url != null && !url.isEmpty()) {
            webview.loadUrl(url);

            JsonObject data = new JsonObject()
                    .fluentPut("name", TAG)
                    .fluentPut("ua", originUA);
            Monitor.monitor.recordUserAction(UserActionType.ActionEnter, data);
        } else {
            Toast.makeText(getContext(), "Url is required", Toast.LENGTH_LONG).show();
        }

        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM when its own content has no text editor, which
        // keeps the soft keyboard away. Clearing it lets inputs in the page get the keyboard, and
        // ADJUST_RESIZE shrinks the window so the focused field stays visible.
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        setContentView(contentView);
    }

    @Override
    public void dismiss() {
        // WebView work has to run on the main thread, so the teardown and the dismissal are posted
        // there whatever thread calls dismiss.
        CallbackUtils.runOnMain(() -> {
            destroyWebView();
            super.dismiss();
            // Any dismissal that did not come through handleWebViewFinished is reported to the
            // callback as a cancel.
            if (!isWebViewFinished) {
                if (eventCallback != null) {
                    eventCallback.onCanceled();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Cleanup also runs for stops that do not go through dismiss; a second destroyWebView call
        // does nothing because webview is null by then.
        destroyWebView();
        super.onStop();
    }

    private void destroyWebView() {
        if (webview == null) {
            return;
        }

        // Loading about:blank first stops the page's scripts and media before the client is
        // detached and the view is destroyed.
        webview.loadUrl("about:blank");

        webview.stopLoading();

        webview.setWebViewClient(null);

        webview.destroy();

        // Nulling the field marks the view as destroyed, so repeated calls from dismiss and onStop
        // do nothing.
        webview = null;
    }

    /**
     * Set before dismiss runs, so that dismiss does not also report a cancel.
     */
    private Boolean isWebViewFinished = false;

//region event Callback
    public void handleWebViewFinished() {
        isWebViewFinished = true;
        if (eventCallback != null) {
            dismiss();
            eventCallback.onFinished();
        }
    }

    /**
     * Records a threeDS:cancelled track event, then closes the dialog and reports onCanceled;
     * without a callback nothing happens, so the close item does not close the dialog.
     */
    public void handleWebViewCanceled() {
        if (eventCallback != null) {
            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("threeDS:cancelled"));
            dismiss();
            eventCallback.onCanceled();
        }
    }

//endregion

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Each load error goes to Monitor twice, once as a structured log step and once as an error
     * carrying one text message, and it is also written to the logger. The callers set currentUrl
     * to failingUrl first, so the two URL fields normally match.
     */
    private void reportWebViewLoadError(String type,
                                        String failingUrl,
                                        @Nullable Integer code,
                                        @Nullable String description
    ) {
        JsonObject data = new JsonObject()
                .fluentPut("name", TAG)
                .fluentPut("type", type)
                .fluentPut("currentUrl", currentUrl)
                .fluentPut("failingUrl", failingUrl)
                .fluentPut("errorCode", code)
                .fluentPut("errorDescription", description);

        Monitor.monitor.recordLogStep(TAG + "::webViewLoadError", data);

        String msg = TAG + "::webViewLoadError "
                + "type=" + type
                + " url=" + failingUrl
                + " code=" + code
                + " description=" + description;

        Monitor.monitor.sendError(new BeltaZaException(msg));
        BeltaZaLogger.logger.error(msg);
    }

    /**
     * onCanceled has an empty default, so an implementer only has to handle completion.
     */
    public interface EventCallback {
        void onFinished();

        default void onCanceled() {

        }
    }

    /**
     * The callback, wrapped by CallbackUtils.mainThreadProxyWrap, is stored before super.show(),
     * so it is in place by the time onCreate loads the page. The promise resolves with the same
     * res on both finish and cancel; only onFinished also calls the caller's callback, and a throw
     * from resolve or from that callback goes to reject.
     */
    public SimplePromise<CheckoutApi.CSPaymentsResponse> show(CheckoutApi.CSPaymentsResponse res, EventCallback callback) {
        SimplePromise<CheckoutApi.CSPaymentsResponse> p = new SimplePromise<>((resolve, reject) -> {
            eventCallback = CallbackUtils.mainThreadProxyWrap(new EventCallback() {
                @Override
                public void onFinished() {
                    try {
                        resolve.resolve(res);
                        callback.onFinished();
                    } catch (Throwable e) {
                        reject.reject(e);
                    }
                }

                @Override
                public void onCanceled() {
                    resolve.resolve(res);
                }
            }, EventCallback.class);
        });

        super.show();

        return p;
    }
}
