/*
 * Keeps the SDK's process-wide state in static fields: the active environment, the merchant
 * configuration and an initialized flag. It also offers the entry points that start checkout. init
 * must run first: it stores the environment and configuration, applies the locale and sets up
 * monitoring, and only then raises the flag that ensureInitialized checks. The deprecated goPay,
 * goPayWithCallback, registerForActivityResult and onPaymentResult methods only forward to
 * BeltaZaWKWebViewActivity.
 */
package com.beltaza.android.checkout;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.beltaza.android.checkout.wkwebview.JSEventCallback;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebViewActivity;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.http.MonitorHttpClient;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.SystemUtils;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.android.utils.gson.JsonObject;

public final class BeltaZa {
    public static final String TAG = "BeltaZa";
    public static final boolean debugModeEnabled = false;

    private static BeltaZaEnvironment currentEnv = BeltaZaEnv.SANDBOX;
    private static BeltaZaConfiguration currentConf = BeltaZaConf.EMPTY;
    /**
     * Volatile and written last in init, so a thread that reads true also sees the environment and
     * configuration stored earlier in that call.
     */
    private static volatile boolean initialized = false;

    public static void useEnv(BeltaZaEnvironment env) {
        currentEnv = env;
    }

    public static void useConf(BeltaZaConfiguration conf) {
        currentConf = conf;
    }

    public static BeltaZaEnvironment getCurrentEnv() {
        return currentEnv;
    }

    public static BeltaZaConfiguration getCurrentConf() {
        return currentConf;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Throws BeltaZaExceptionIgnored until init has run to completion at least once.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            throw new BeltaZaExceptionIgnored(
                    "BeltaZa.init(...) must be called before creating a payment instance."
            );
        }
    }

    @Deprecated
    public static void goPay(Activity context, String sessionId, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        BeltaZaWKWebViewActivity.goPay(context, sessionId, onPaymentResultCallback, onCloseTappedCallback);
    }

    /**
     * @param context                 页面上下文
     * @param sessionId               支付会话id
     * @param onPaymentResultCallback callback
     */
    @Deprecated
    public static void goPay(Activity context, String sessionId, PaymentResultCallback onPaymentResultCallback) {
        // Passes an empty lambda as the close callback, whereas the two-argument
        // registerForActivityResult passes null.
        goPay(context, sessionId, onPaymentResultCallback, (jsEvent) -> {
        });
    }

    @Deprecated
    public static BeltaZaActivityResultLauncher registerForActivityResult(ComponentActivity context, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        return BeltaZaWKWebViewActivity.registerForActivityResult(context, onPaymentResultCallback, onCloseTappedCallback);
    }

    @Deprecated
    public static BeltaZaActivityResultLauncher registerForActivityResult(ComponentActivity context, PaymentResultCallback onPaymentResultCallback) {
        return registerForActivityResult(context, onPaymentResultCallback, null);
    }

    @Deprecated
    public static void goPayWithCallback(ComponentActivity context, String sessionId, PaymentResultCallback onPaymentResultCallback, JSEventCallback onCloseTappedCallback) {
        BeltaZaWKWebViewActivity.goPayWithCallback(context, sessionId, onPaymentResultCallback, onCloseTappedCallback);
    }

    /**
     * @param context                 页面上下文
     * @param sessionId               会话id
     * @param onPaymentResultCallback callback
     */
    @Deprecated
    public static void goPayWithCallback(ComponentActivity context, String sessionId, PaymentResultCallback onPaymentResultCallback) {
        goPayWithCallback(context, sessionId, onPaymentResultCallback, (jsEvent) -> {
        });
    }

    @Deprecated
    public static void onPaymentResult(int requestCode, int resultCode, Intent data) {
        BeltaZaWKWebViewActivity.onPaymentResult(requestCode, resultCode, data);
    }

    public static void init(
            @NonNull ComponentActivity contextActivity,
            BeltaZaConfiguration configuration,
            BeltaZaEnvironment environment
    ) {
        // A null environment falls back to SANDBOX; configuration has no fallback and must be
        // non-null, since getLocale is called on it right after.
        BeltaZaEnvironment env = BeltaZaEnv.SANDBOX;
        if (environment != null) env = environment;
        useEnv(env);
        useConf(configuration);

        // The locale may be null, which is the interface default when a configuration does not
        // override getLocale.
        I18nUtils.setGlobalI18nLocaleString(contextActivity, configuration.getLocale());

        // init monitor
        MonitorHttpClient.getBasePayloadJson()
                .put("page", StringUtils.fillByMap(
                        "{act_name}|{ts}",
                        new JsonObject()
                                .fluentPut("act_name", contextActivity.getClass().getName())
                                .fluentPut("ts", System.currentTimeMillis())
                ));
        // The page value set above joins the launching activity's class name and the current epoch
        // milliseconds, e.g. com.shop.MainActivity|1000. Monitor is then started with this fixed
        // app code, the environment's toString (the constant name, such as PROD_EU, for BeltaZaEnv)
        // and the merchant id as USER_ID, and it records an androidSdk:initialized event.
        final String appCode = "ZTNjZTI1ZDc5YWYzNGE4ZGEyMGE4NGVlMTRkNWM4YmI=";
        Monitor.getInstance()
                .init(contextActivity, appCode, env.toString(), new JsonObject()
                        .fluentPut("USER_ID", configuration.getGatewayMerchantId()))
                .sendTrackData(TrackReportBodyItem.from("androidSdk:initialized", SystemUtils.getRuntimeProps()));
        // If any earlier step throws, the environment and configuration are already replaced but
        // the flag stays false.
        initialized = true;
    }

    public static void init(
            @NonNull ComponentActivity contextActivity,
            BeltaZaConfiguration configuration
    ) {
        // Delegates with a null environment, which init turns into SANDBOX.
        init(contextActivity, configuration, null);
    }
}
