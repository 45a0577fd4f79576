package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.ui.screen.CheckoutHostActivity;
import com.beltaza.stubs.gateway.StubGateway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentSheetTest {
    private ActivityController<ComponentActivity> controller;
    private ComponentActivity activity;
    private final List<Throwable> errors = new ArrayList<>();
    private final PaymentResultCallback callback = new PaymentResultCallback() {
        @Override
        public void onResult(PaymentResult paymentResult) {
        }

        @Override
        public void onError(Throwable throwable) {
            errors.add(throwable);
        }
    };

    @Before
    public void setUp() throws Exception {
        gateway();
        // A merchant activity builds its sheet while it is being created.
        controller = Robolectric.buildActivity(ComponentActivity.class);
        controller.get().setTheme(R.style.CheckoutHostActivityTheme);
        activity = controller.create().get();
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
    }

    private PaymentBottomSheet newSheet() {
        PaymentBottomSheet sheet = new PaymentBottomSheet(activity, callback);
        controller.start().resume().visible();
        return sheet;
    }

    private String session(String... methods) throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.methods = Arrays.asList(methods);
        spec.paymentType = "RECURRING";
        return gateway().createSession(spec);
    }

    @Test
    public void sheetShowsHeaderAndOnlySupportedFormsAndClosesOnce() throws Exception {
        int[] closed = {0};
        PaymentBottomSheet sheet = newSheet().init(session("BANKCARD", "ALIPAY_PLUS"), s -> closed[0]++);
        sheet.show();
        idleUntil(sheet::isShowing);

        assertEquals("Demo Shop", ((TextView) sheet.findViewById(R.id.beltazaSheetMerchantName)).getText().toString());
        assertEquals("$25.00 USD", ((TextView) sheet.findViewById(R.id.beltazaSheetAmountText)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaSheetRecurringCornerBadge).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaCardPaymentFormCollapse).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.beltazaAlipayPaymentFormCollapse).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.beltazaWeChatPaymentFormCollapse).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.beltazaGooglePaymentForm).getVisibility());

        sheet.onBackPressed();
        idleUntil(() -> !sheet.isShowing());
        sheet.findViewById(R.id.beltazaCheckoutBackBtn).performClick();
        sheet.dismiss();
        assertEquals(1, closed[0]);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void sessionWithoutMethodsReportsErrorAndDoesNotShow() throws Exception {
        PaymentBottomSheet sheet = newSheet().init(session());
        sheet.show();
        idleUntil(() -> !errors.isEmpty());
        assertEquals("No payment methods available.", errors.get(0).getMessage());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void checkoutHostActivityStartsFromExtrasAndFinishesAfterClose() throws Exception {
        Intent intent = new Intent(activity, CheckoutHostActivity.class)
                .putExtra(CheckoutHostActivity.EXTRA_SESSION_ID, session("BANKCARD"))
                .putExtra(CheckoutHostActivity.EXTRA_GATEWAY_MERCHANT_ID, "M-2002")
                .putExtra(CheckoutHostActivity.EXTRA_CLIENT_KEY, "ck_test")
                .putExtra(CheckoutHostActivity.EXTRA_ENV, "sandbox");
        CheckoutHostActivity host = Robolectric.buildActivity(CheckoutHostActivity.class, intent).setup().get();
        assertEquals("M-2002", BeltaZa.getCurrentConf().getGatewayMerchantId());
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PaymentBottomSheet && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, host.findViewById(R.id.beltazaCheckoutHostLoading).getVisibility());

        ShadowDialog.getLatestDialog().onBackPressed();
        idleUntil(host::isFinishing);
        assertEquals(Collections.emptyList(), errors);
    }
}
