/*
 * Runs one card payment from the merchant's side inside a JVM, with every input taken from system
 * properties and a default for each. It creates a session on the local gateway, launches a
 * subclass of the library's host activity with the session and keys in extras, waits for the
 * payment sheet, prints what it shows, types the card fields and taps pay. It then waits for a
 * result, a toast, the host finishing or a 3DS dialog, and prints which came. The static result
 * field is the only way the activity's outcome reaches the test code.
 */
package com.beltaza.android.example;

import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.ui.screen.CheckoutHostActivity;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebView3DSDialog;
import com.beltaza.android.testing.StandIns;
import com.beltaza.stubs.gateway.StubGateway;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Currency;

/**
 * The merchant app's part, run under Robolectric: creates a session on the stand-in gateway,
 * opens CheckoutHostActivity for it, pays with the card given and prints the outcome.
 * Run: mvn -q test -Dtest=CheckoutExample [-Dcard=... -Dexpiry=MM/YY -Dcvv=... -Dname=... -Demail=...
 * -Damount=... -Dcurrency=... -Dmethods=BANKCARD,ALIPAY_PLUS,...]
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {
    /**
     * Null until MerchantCheckoutActivity receives a result; run() polls it in its second wait.
     */
    static volatile PaymentResult result;

    /** The merchant's own screen: the library's host activity, printing the result it receives. */
    public static class MerchantCheckoutActivity extends CheckoutHostActivity {
        @Override
        protected void onPaymentResult(PaymentResult paymentResult) {
            // The result is stored first, then the host activity's own handling runs.
            result = paymentResult;
            super.onPaymentResult(paymentResult);
        }
    }

    @Test
    public void run() throws Exception {
        StubGateway gateway = StandIns.gateway();
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.amount = Double.parseDouble(System.getProperty("amount", "25.00"));
        spec.currency = System.getProperty("currency", "USD");
        // Symbol and fraction digits follow the currency code through java.util.Currency, e.g. USD
        // gives 2 digits; an unknown code throws IllegalArgumentException here.
        spec.symbol = Currency.getInstance(spec.currency).getSymbol();
        spec.fractionDigits = Currency.getInstance(spec.currency).getDefaultFractionDigits();
        // Split on commas with no trimming, so a space after a comma stays part of the next method
        // name.
        spec.methods = Arrays.asList(System.getProperty("methods", "BANKCARD,ALIPAY_PLUS,WECHAT_PAY_GLOBAL").split(","));
        String sessionId = gateway.createSession(spec);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantCheckoutActivity.class)
                .putExtra(CheckoutHostActivity.EXTRA_SESSION_ID, sessionId)
                .putExtra(CheckoutHostActivity.EXTRA_GATEWAY_MERCHANT_ID, spec.merchantId)
                .putExtra(CheckoutHostActivity.EXTRA_CLIENT_KEY, "ck_example")
                .putExtra(CheckoutHostActivity.EXTRA_ENV, "sandbox");
        // The merchant's manifest would give its activity the library's theme.
        ActivityController<MerchantCheckoutActivity> controller = Robolectric.buildActivity(MerchantCheckoutActivity.class, intent);
        // Set on the activity before setup() creates it, so views inflated during creation already
        // use the library theme.
        controller.get().setTheme(R.style.CheckoutHostActivityTheme);
        MerchantCheckoutActivity host = controller.setup().get();
        // && binds tighter than ||, so a toast alone ends the wait, while a dialog ends it only if
        // it is a showing PaymentBottomSheet.
        idleUntil(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof PaymentBottomSheet && ShadowDialog.getLatestDialog().isShowing());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Error: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Reached only when no toast appeared, so the latest dialog is the showing sheet and the
        // cast holds.
        PaymentBottomSheet sheet = (PaymentBottomSheet) ShadowDialog.getLatestDialog();

        System.out.println("Merchant: " + text(sheet, R.id.beltazaSheetMerchantName));
        System.out.println("Amount:   " + text(sheet, R.id.beltazaSheetAmountText));
        // A form counts as offered only when VISIBLE; GONE and INVISIBLE both leave its name out.
        System.out.println("Forms:    " + (shown(sheet, R.id.beltazaGooglePaymentForm) ? "Google Pay " : "")
                + (shown(sheet, R.id.beltazaCardPaymentFormCollapse) ? "Card " : "")
                + (shown(sheet, R.id.beltazaAlipayPaymentFormCollapse) ? "Alipay+ " : "")
                + (shown(sheet, R.id.beltazaWeChatPaymentFormCollapse) ? "WeChat Pay" : ""));

        type(sheet, R.id.beltazaInputCardNumber, System.getProperty("card", "4242 4242 4242 4242"));
        type(sheet, R.id.beltazaInputExpiryDate, System.getProperty("expiry", "12/30"));
        type(sheet, R.id.beltazaInputCvv, System.getProperty("cvv", "123"));
        type(sheet, R.id.beltazaInputCardholderName, System.getProperty("name", "Jane Doe"));
        type(sheet, R.id.beltazaInputEmail, System.getProperty("email", "jane@example.com"));
        // One idle pass runs any main-looper work the typing queued before pay is clicked.
        idleUntil(() -> true);
        sheet.findViewById(R.id.beltazaBankCardPayButton).performClick();

        idleUntil(() -> result != null || ShadowToast.getLatestToast() != null || host.isFinishing()
                || ShadowDialog.getLatestDialog() instanceof BeltaZaWKWebView3DSDialog);
        // The 3DS dialog is checked first: it can be open while no result and no toast exist yet.
        if (ShadowDialog.getLatestDialog() instanceof BeltaZaWKWebView3DSDialog) {
            // The challenge page is not served here; the example ends where the payer would take it.
            WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.beltazaWebview);
            System.out.println("3DS challenge opened: " + shadowOf(page).getLastLoadedUrl());
        } else if (result != null) {
            System.out.println("PaymentResult: " + result);
        } else {
            System.out.println("Error: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String text(PaymentBottomSheet sheet, int id) {
        // findViewById gives null for an id the sheet lacks, which throws here rather than
        // printing.
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private static boolean shown(PaymentBottomSheet sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(PaymentBottomSheet sheet, int id, String value) {
        ((TextInputLayout) sheet.findViewById(id)).getEditText().setText(value);
    }
}
