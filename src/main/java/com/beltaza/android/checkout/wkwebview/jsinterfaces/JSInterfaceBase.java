/*
 * Base for objects exposed to page JavaScript in a WebView: it keeps the WebView and its Context,
 * checks a URL's host against a list of host patterns, and builds the result Intent that carries a
 * JSON payload. Subclasses override the no-argument isAllowedHost to supply their current page
 * URL. The base version of that method always returns false, so showToast does nothing unless a
 * subclass overrides it. The pattern list is a static field shared by every instance, and each
 * constructor call replaces it.
 */
package com.beltaza.android.checkout.wkwebview.jsinterfaces;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.beltaza.android.utils.gson.JsonObject;

public class JSInterfaceBase {
    WebView webview;
    Context context;
    /**
     * Default pattern list; a star matches any run of characters.
     */
    private static final String[] DEFAULT_ALLOWED_HOSTS = { "*.checkout.example",
            "checkout-sandbox.aq.payments.example", "checkout.eu.payments.example", "checkout.aq.payments.example" };
    private static String[] ALLOWED_HOSTS = DEFAULT_ALLOWED_HOSTS;

    public JSInterfaceBase(WebView webview, String[] allowedHosts) {
        this.webview = webview;
        this.context = webview.getContext();
        // Writes the static field, so the most recently constructed instance decides the list for
        // all instances.
        JSInterfaceBase.ALLOWED_HOSTS = allowedHosts;
    }

    public JSInterfaceBase(WebView webview) {
        // Installs the default list again, so a narrower list that an earlier instance (the 3DS
        // bridge) installed does not refuse the built-in environments' checkout pages.
        this(webview, DEFAULT_ALLOWED_HOSTS);
    }

    Intent makeCallbackIntent(JsonObject data) {
        Intent intent = new Intent();
        // The payload travels as a JSON string under the key paymentResult.
        intent.putExtra("paymentResult", data.toJSONString());

        return intent;
    }

    /**
     * Rejects a null URL, a URL with no host, and a host that matches no pattern; every rejection
     * shows a long toast that names the host, or prints null when there is none.
     */
    Boolean isAllowedHost(String url) {
        boolean isValidHost = false;
        String host = null;

        if (null == url) {
            isValidHost = false;
        } else {
            Uri uri = Uri.parse(url);
            host = uri.getHost();

            if (null == host) {
                isValidHost = false;
            } else {
                for (String pattern : ALLOWED_HOSTS) {
                    if (matchHost(host, pattern)) {
                        isValidHost = true;
                        break;
                    }
                }
            }
        }

        if (!isValidHost) {
            Toast.makeText(this.context, "Blocked: untrusted host: " + host, Toast.LENGTH_LONG).show();
        }

        return isValidHost;
    }

    protected Boolean isAllowedHost() {
        return false;
    }

    private boolean matchHost(String host, String pattern) {
        if (!pattern.contains("*")) {
            return host.equalsIgnoreCase(pattern);
        }

        // Dots are escaped, each star becomes .*, and the whole host must match, case-sensitively
        // unlike the exact branch: "*.checkout.example" accepts "pay.checkout.example" but not
        // bare "checkout.example", because the literal dot is required.
        String regex = pattern.replace(".", "\\.").replace("*", ".*");
        return host.matches(regex);
    }

    @JavascriptInterface
    public void showToast(String msg) {
        if (!isAllowedHost()) return;

        Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
    }
}
