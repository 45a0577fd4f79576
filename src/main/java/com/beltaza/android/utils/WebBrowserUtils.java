/*
 * Browser helpers for the web checkout: whether the installed WebView can take the page's
 * PaymentRequest calls, and opening a URL in Chrome, or in any browser when Chrome is absent.
 */
package com.beltaza.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.webkit.WebViewFeature;

public final class WebBrowserUtils {
    private static final String CHROME_PACKAGE = "com.android.chrome";

    private WebBrowserUtils() {
    }

    /**
     * False also when the WebView provider cannot be asked.
     */
    public static boolean isSupportWebViewPaymentRequest() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST);
        } catch (Throwable t) {
            BeltaZaLogger.logger.warning("isSupportWebViewPaymentRequest: " + t);
            return false;
        }
    }

    public static void tryOpenBrowserDefaultChrome(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(new Intent(intent).setPackage(CHROME_PACKAGE));
        } catch (ActivityNotFoundException e) {
            context.startActivity(intent);
        }
    }
}
