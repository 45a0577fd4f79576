/*
 * Tests the payment sheet's shell: the header, which payment forms are shown, closing,
 * network-loss listening, a session with no methods, and start-up from CheckoutHostActivity. The
 * session helper creates RECURRING sessions with the listed methods. SheetHarness counts closes
 * and collects errors, which the tests check after several different ways of closing. The last
 * test starts the host activity from intent extras and checks that it sets up the SDK, shows the
 * sheet and finishes once the sheet closes.
 */
package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.ui.screen.CheckoutHostActivity;
import com.beltaza.android.testing.SheetHarness;
import com.beltaza.stubs.gateway.StubGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentSheetTest {

    private static String session(String... methods) throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.methods = Arrays.asList(methods);
        // RECURRING is the payment type in every session from this helper; the first test checks
        // the recurring badge it brings.
        spec.paymentType = "RECURRING";
        return gateway().createSession(spec);
    }

    @Test
    public void sheetShowsHeaderAndOnlySupportedFormsAndClosesOnce() throws Exception {
        SheetHarness h = new SheetHarness().open(session("BANKCARD", "ALIPAY_PLUS"));
        PaymentBottomSheet sheet = h.sheet;
        assertEquals("Demo Shop", ((TextView) sheet.findViewById(R.id.beltazaSheetMerchantName)).getText().toString());
        // No amount is set in the spec, so the header shows $25.00 USD for this session.
        assertEquals("$25.00 USD", ((TextView) sheet.findViewById(R.id.beltazaSheetAmountText)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaSheetRecurringCornerBadge).getVisibility());
        // Only the forms for the two listed methods are visible; those for WeChat and Google Pay
        // stay GONE.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaCardPaymentFormCollapse).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaAlipayPaymentFormCollapse).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.beltazaWeChatPaymentFormCollapse).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.beltazaGooglePaymentForm).getVisibility());

        // Three ways to close follow one another: back press, the back button and dismiss.
        // Together they may report a close only once and raise no error.
        sheet.onBackPressed();
        idleUntil(() -> !sheet.isShowing());
        sheet.findViewById(R.id.beltazaCheckoutBackBtn).performClick();
        sheet.dismiss();
        assertEquals(1, h.closed);
        assertTrue(h.errors.isEmpty());

        // Shown again, the same sheet listens for network loss again, and stops when it closes.
        ShadowConnectivityManager network = shadowOf(h.activity.getSystemService(ConnectivityManager.class));
        // The same sheet object is opened again with a new session.
        h.open(session("BANKCARD"));
        // Exactly one network callback is registered, so the second show does not leave a
        // duplicate from the first.
        assertEquals(1, network.getNetworkCallbacks().size());
        sheet.dismiss();
        idleUntil(() -> !sheet.isShowing());
        // Once the sheet closes, its network callback is unregistered.
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void sessionWithoutMethodsReportsErrorAndDoesNotShow() throws Exception {
        SheetHarness h = new SheetHarness();
        // The harness is not opened here; the sheet is started directly with a session that lists
        // no methods.
        h.sheet.init(session()).show();
        idleUntil(() -> !h.errors.isEmpty());
        assertEquals("No payment methods available.", h.errors.get(0).getMessage());
        // With no methods the sheet reports the error and never shows.
        assertFalse(h.sheet.isShowing());
    }

    @Test
    public void checkoutHostActivityStartsFromExtrasAndFinishesAfterClose() throws Exception {
        // The extras carry the session id, the merchant id, the client key and the environment,
        // which the activity uses in place of an init call made by the caller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutHostActivity.class)
                .putExtra(CheckoutHostActivity.EXTRA_SESSION_ID, session("BANKCARD"))
                .putExtra(CheckoutHostActivity.EXTRA_GATEWAY_MERCHANT_ID, "M-2002")
                .putExtra(CheckoutHostActivity.EXTRA_CLIENT_KEY, "ck_test")
                .putExtra(CheckoutHostActivity.EXTRA_ENV, "sandbox");
        CheckoutHostActivity host = Robolectric.buildActivity(CheckoutHostActivity.class, intent).setup().get();
        // The merchant id from the extras ends up in the SDK's current configuration, so the host
        // has initialized the SDK itself.
        assertEquals("M-2002", BeltaZa.getCurrentConf().getGatewayMerchantId());
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PaymentBottomSheet && ShadowDialog.getLatestDialog().isShowing());
        // Once the sheet is showing, the host's own loading view is hidden.
        assertEquals(View.GONE, host.findViewById(R.id.beltazaCheckoutHostLoading).getVisibility());

        ShadowDialog.getLatestDialog().onBackPressed();
        // A back press on the sheet ends with the host activity finishing.
        idleUntil(host::isFinishing);
    }
}
