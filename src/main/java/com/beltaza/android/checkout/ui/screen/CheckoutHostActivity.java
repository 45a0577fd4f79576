/*
 * Hosts a checkout in an activity. It reads the merchant id, client key, locale, wallet ids and
 * environment from intent extras, initialises BeltaZa with them, and shows a PaymentBottomSheet for
 * the session id. The sheet's result callback and its close listener both call finish. While the
 * sheet is still showing, finish only dismisses it and sets a flag, and a later finish call goes
 * through to the real finish. Activity results are passed on to BeltaZa.onPaymentResult, and
 * subclasses can override the protected getters and hooks.
 */
package com.beltaza.android.checkout.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaConfiguration;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.BeltaZaEnvironment;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.BeltaZaLogger;

import java.util.Locale;

public class CheckoutHostActivity extends AppCompatActivity {
    public final static String TAG =    "CheckoutHostActivity";
    /**
     * Extra keys read by onCreate, getConfiguration, getAcceptLanguage and getEnvironment;
     * launchers must put values under these exact keys.
     */
    public final static String EXTRA_SESSION_ID = "sessionId";
    public final static String EXTRA_ENV = "env";
    public final static String EXTRA_GATEWAY_MERCHANT_ID = "gatewayMerchantId";
    public final static String EXTRA_CLIENT_KEY = "clientKey";
    public final static String EXTRA_LOCALE = "locale";
    public final static String EXTRA_WX_APP_ID = "weiXinAppId";
    public final static String EXTRA_AP_ACQ_ID = "alipayPlusAcquirerId";

    /**
     * Set once finish has dismissed the showing sheet, so the next finish call skips the dismiss
     * branch and reaches super.finish instead of dismissing again.
     */
    private boolean  waitingSheetDismissBeforeFinish = false;
    private ProgressBar  spinLoading;
    private PaymentBottomSheet   paymentSheet;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beltaza_checkout_host);

        spinLoading = findViewById(R.id.beltazaCheckoutHostLoading);

        // The SDK is initialised with the extras-derived configuration and environment before the
        // sheet below is built and shown.
        BeltaZa.init(this, getConfiguration(), getEnvironment());

        paymentSheet = new PaymentBottomSheet(this, new PaymentResultCallback() {
            @Override
            public void  onResult(PaymentResult paymentResult) {
                CheckoutHostActivity.this.onPaymentResult(paymentResult);
            }

            @Override
            public void  onError(Throwable e) {
                // Errors only show a toast and get logged; the activity stays open.
                Toast.makeText(CheckoutHostActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                BeltaZaLogger.logger.error("onError: ", e);
            }
        })
            .init(
                getIntent().getStringExtra(EXTRA_SESSION_ID),
                sheet -> CheckoutHostActivity.this.onSheetClosed()
            );

        // The loading spinner stays visible until the sheet's show callback fires, whatever its
        // argument.
        paymentSheet.show(res -> spinLoading.setVisibility(View.GONE));

        overridePendingTransition(0, 0);   // 單純用於抑制進場退場的閃爍
    }

    /**
     * Extras are read once into locals and returned as they are, so a missing extra shows up as
     * null; the locale alone is worked out again through getAcceptLanguage on each call.
     */
    protected BeltaZaConfiguration  getConfiguration() {
        Intent intent = getIntent();
        String gatewayMerchantId = intent.getStringExtra(EXTRA_GATEWAY_MERCHANT_ID);
        String clientKey = intent.getStringExtra(EXTRA_CLIENT_KEY);
        String wxAppId = intent.getStringExtra(EXTRA_WX_APP_ID);
        String alipayPlusAcqId = intent.getStringExtra(EXTRA_AP_ACQ_ID);

        return new BeltaZaConfiguration() {
            @Override
            public String getGatewayMerchantId() {
                return gatewayMerchantId;
            }

            @Override
            public String getClientKey() {
                return clientKey;
            }

            @Override
            public String getLocale() {
                return getAcceptLanguage();
            }

            @Nullable @Override
            public String getWeChatPayAppId() {
                return wxAppId;
            }

            @Nullable @Override
            public String getAlipayPlusAcquirerId() {
                return alipayPlusAcqId;
            }
        };
    }

    /**
     * Prefers the locale extra; without it, a tag is derived from the device's default Locale by
     * I18nUtils.
     */
    protected String  getAcceptLanguage() {
        return getIntent().getStringExtra(EXTRA_LOCALE) != null
            ?
                getIntent().getStringExtra(EXTRA_LOCALE)
            :
                I18nUtils.getBrowserLanguageTag(Locale.getDefault());
    }

    protected BeltaZaEnvironment   getEnvironment() {
        Intent intent = getIntent();
        String env = intent.getStringExtra(EXTRA_ENV);
        // A missing env and any unrecognised value both end up at SANDBOX; matching is on the
        // lowercased value, so "PROD_HK" selects PROD_HK.
        if (env == null) env = "sandbox";
        switch (env.toLowerCase())
        {
            case "prod_eu":     return BeltaZaEnv.PROD_EU;
            case "prod_hk":     return BeltaZaEnv.PROD_HK;
            case "sandbox":
            default:            return BeltaZaEnv.SANDBOX;
        }
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is handed on, whatever its request code.
        BeltaZa.onPaymentResult(requestCode, resultCode, data);
    }

    /**
     * Default hooks just finish; overrides can act on the result or the close first.
     */
    protected void  onPaymentResult(PaymentResult result) {
        finish();
    }

    protected void  onSheetClosed() {
        finish();
    }

    @Override
    public void  finish() {
        // Example: a result arrives while the sheet is showing; this call sets the flag, dismisses
        // and returns early, and a later finish call sees the flag and falls through to
        // super.finish.
        if ( ( ! this.waitingSheetDismissBeforeFinish ) && this.paymentSheet != null && this.paymentSheet.isShowing() ) {
            this.waitingSheetDismissBeforeFinish = true;
            this.paymentSheet.dismiss();
            return;
        }

        super.finish();

        overridePendingTransition(0, 0);   // 單純用於抑制進場退場的閃爍
    }

    @Override
    protected void  onDestroy() {

        // Covers destruction that did not pass through finish, so a sheet that is still showing is
        // dismissed along with the activity.
        if ( paymentSheet != null && paymentSheet.isShowing() ) paymentSheet.dismiss();
        super.onDestroy();
    }

}
