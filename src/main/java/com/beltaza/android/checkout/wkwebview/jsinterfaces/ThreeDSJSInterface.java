/*
 * Bridge for the 3-D Secure page shown in a dialog. Once the page's host passes the check against
 * the dialog's current URL, the page can signal that it has finished and can read the monitoring
 * session and project ids. Its constructor passes its own pattern list, which replaces the shared
 * static list in the base class for every instance.
 */
package com.beltaza.android.checkout.wkwebview.jsinterfaces;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebView3DSDialog;
import com.beltaza.android.monitor.Monitor;

public class ThreeDSJSInterface extends JSInterfaceBase {
    private final BeltaZaWKWebView3DSDialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
    public ThreeDSJSInterface(WebView webview, BeltaZaWKWebView3DSDialog dialog) {
        super(webview, new String[]{ "*.checkout.example" });

        this.dialog = dialog;

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
    }

    @JavascriptInterface
    public void on3DSFinished(String jsonString) {
        if (!isAllowedHost()) return;

        // Handed to the WebView's thread because bridge calls arrive on another thread; the JSON
        // argument is not used.
        webview.post(dialog::handleWebViewFinished);
    }

    @JavascriptInterface
    public void on3DSFinished() {
        this.on3DSFinished("{}");
    }

    @JavascriptInterface
    public String getReportSessionId() {
        // A rejected page gets null instead of the id, and the same holds for the project id
        // below.
        if (!isAllowedHost()) return null;

        return Monitor.getMonitorSessionId();
    }

    @JavascriptInterface
    public String getReportProjectId() {
        if (!isAllowedHost()) return null;

        return Monitor.getProjectId();
    }

    @Override
    protected Boolean isAllowedHost() {
        return super.isAllowedHost(dialog.getCurrentUrl());
    }
}
