/*
 * Wraps an AndroidX activity-result registration so that a checkout session can be opened and its
 * outcome handed to a Callback as a result code and an intent. goPay resolves the session URL from
 * BeltaZa's current environment. It either launches the web view activity through the registered
 * launcher or hands the URL to an external browser.
 */
package com.beltaza.android.checkout;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebViewActivity;
import com.beltaza.android.utils.WebBrowserUtils;

@Deprecated
public class BeltaZaActivityResultLauncher {
    public ActivityResultLauncher<Intent> activityResultLauncher = null;
    public ActivityResultLauncher<Task<PaymentData>> googlePaymentDataLauncher = null;
    public ComponentActivity context = null;

    /**
     * Must be constructed before the activity reaches STARTED, as AndroidX requires for
     * registerForActivityResult.
     */
    public BeltaZaActivityResultLauncher(ComponentActivity context, Callback onActivityResultCallback) {
        this.context = context;
        activityResultLauncher = context.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // getData can be null, for instance when the activity finishes without
                        // setting a result, so callbacks must accept a null intent.
                        Intent data = result.getData();
                        onActivityResultCallback.invoke(result.getResultCode(), data);
                    }
                });
    }

    public void goPay(String sessionId) {
        String url = BeltaZa.getCurrentEnv().getCheckoutWebUrl(sessionId).toString();
        boolean supportPaymentRequest = WebBrowserUtils.isSupportWebViewPaymentRequest();
        // The browser branch never touches the launcher, so onActivityResultCallback is not
        // invoked for that session.
        if (!supportPaymentRequest) {
            WebBrowserUtils.tryOpenBrowserDefaultChrome(context, url);
        } else {
            Intent intent = new Intent(context, BeltaZaWKWebViewActivity.class);
            intent.putExtra("webUrl", url);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
                    context, R.anim.slide_in_bottom, R.anim.slide_out_none
            );
            activityResultLauncher.launch(intent, options);
        }
    }

    public interface Callback {
        void invoke(int resultCode, Intent data);
    }
}
