/*
 * Receives deep-link intents and turns each intent's URI into a SdkDeepLinkReturnResult holding
 * the scheme, host, path and query parameters. The result goes to a static callback that returns a
 * SimplePromise, and the activity finishes on the main thread after that promise completes. The
 * callback is shared by every instance and is replaced through setSdkDeepLinkCallback. An intent
 * without data is logged and finished at once.
 */
package com.beltaza.android.checkout.ui.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

public class BeltaZaSdkDeepLinkHandlerActivity extends ComponentActivity {
    private static final String TAG = "BeltaZaSDKReturnUrl";

    /**
     * Static, so it can be set before the system launches this activity; by default the result
     * goes straight to SimplePromise::resolve.
     */
    private static ISdkDeepLinkCallback<SimplePromise<SdkDeepLinkReturnResult>> sISdkDeepLinkCallback = SimplePromise::resolve;

    public static void setSdkDeepLinkCallback(ISdkDeepLinkCallback<SimplePromise<SdkDeepLinkReturnResult>> callback) {
        sISdkDeepLinkCallback = callback;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest link, since the activity may receive several
        // while alive.
        setIntent(intent);
        handleDeepLink(intent);
    }

    private void handleDeepLink(@Nullable Intent intent) {
        SdkDeepLinkReturnResult ret = SdkDeepLinkReturnResult.from(intent);
        if (ret == null) {
            BeltaZaLogger.logger.warning("BeltaZaSDKReturnUrl handleDeepLink: uri is null");
            finish();
            return;
        }

        // With a null callback, a valid link is parsed but nothing here finishes the activity.
        if (sISdkDeepLinkCallback != null) {
            // finish is chained onto the returned promise, so the activity stays open until the
            // handler's work completes on the main thread.
            sISdkDeepLinkCallback.invoke(ret)
                .thenOnMain(r -> { finish(); return null; });
        }
    }

    public interface ISdkDeepLinkCallback<T> {
        T invoke(SdkDeepLinkReturnResult ret);
    }

    public static class SdkDeepLinkReturnResult {
        public String scheme;
        public String host;
        public String path;
        public JsonObject params;

        @Nullable
        public static SdkDeepLinkReturnResult from(@Nullable Intent intent) {
            Uri uri = intent != null ?  intent.getData() : null;
            if (uri == null) return null;

            JsonObject params = new JsonObject();
            // Each query name is stored once with the first value getQueryParameter returns; for
            // ?a=1&a=2, params holds a=1.
            for (String key: uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }

            SdkDeepLinkReturnResult result = new SdkDeepLinkReturnResult();
            result.scheme = uri.getScheme();
            result.host = uri.getHost();
            result.path = uri.getPath();
            result.params = params;

            return result;
        }

    }
}
