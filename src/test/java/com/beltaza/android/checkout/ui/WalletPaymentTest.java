/*
 * Tests the wallet payments: Google Pay, Alipay+ and WeChat Pay, each in a sheet that offers only
 * that method. The PaymentsClient and AlipayPlusClient classes used here have a static sheetPays
 * flag that decides whether their sheet pays or is canceled; it is false by default and set back
 * to false after each test. Payments that finish outside the app are checked by pausing and
 * resuming the host activity, which makes the sheet poll the gateway.
 */
package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.await;
import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.payments.alipay.AlipayPlusPayment;
import com.beltaza.android.checkout.payments.googlepay.GooglePayment;
import com.beltaza.android.checkout.ui.component.googlepay.GooglePaymentForm;
import com.beltaza.android.testing.SheetHarness;
import com.beltaza.stubs.gateway.StubGateway;
import com.google.android.gms.wallet.PaymentsClient;
import com.iap.alipayplusclient.AlipayPlusClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WalletPaymentTest {

    @After
    public void sheetsAnswerCancelAgain() {
        // The flags are static and live through later tests, so each is set back to cancel after
        // every test.
        PaymentsClient.sheetPays = false;
        AlipayPlusClient.sheetPays = false;
    }

    private static SheetHarness sheetFor(String method, StubGateway.SessionSpec spec) throws Exception {
        // The caller's spec is changed in place so that the session offers only this method.
        spec.methods = Collections.singletonList(method);
        return new SheetHarness().open(gateway().createSession(spec));
    }

    private static SheetHarness googlePay(StubGateway.SessionSpec spec) throws Exception {
        SheetHarness h = sheetFor("GOOGLE_PAY", spec);
        View button = h.sheet.findViewById(R.id.googleBeltazaButton);
        // The Google Pay button stays hidden until readiness is known, so it is clicked only once
        // it is visible.
        idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        h.awaitOutcome();
        return h;
    }

    @Test
    public void readinessRevealsTheGooglePayButtonAndReachesTheCallback() {
        // null means the readiness callback has not run yet; the test waits until it holds true or
        // false.
        Boolean[] heard = {null};
        ActivityController<ComponentActivity> c = Robolectric.buildActivity(ComponentActivity.class);
        c.get().setTheme(R.style.CheckoutHostActivityTheme);
        c.create();
        BeltaZa.init(c.get(), conf(), BeltaZaEnv.SANDBOX);
        GooglePaymentForm form = new GooglePaymentForm(c.get());
        new GooglePayment(c.get(), form, v -> { }, can -> heard[0] = can);
        // Before the activity starts, the button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, form.getGooglePayButton().getVisibility());
        // The readiness answer arrives only after start and resume, which this line sets off.
        c.start().resume();
        idleUntil(() -> heard[0] != null);
        assertTrue(heard[0]);
        assertEquals(View.VISIBLE, form.getGooglePayButton().getVisibility());
    }

    @Test
    public void paidGooglePaySheetBecomesASessionPayment() throws Exception {
        PaymentsClient.sheetPays = true;
        SheetHarness h = googlePay(new StubGateway.SessionSpec());
        // The errors list is the failure message, so a failed payment shows its cause.
        assertEquals(h.errors.toString(), PaymentResult.Status.SUCCESS, h.results.get(0).getStatus());
        assertEquals("GOOGLE_PAY", h.results.get(0).getResult().getString("payment_method"));
    }

    @Test
    public void canceledGooglePaySheetReachesOnUserCanceled() throws Exception {
        // sheetPays is false here, so the Google Pay sheet is canceled and the payment object
        // itself goes to the cancel list.
        SheetHarness h = googlePay(new StubGateway.SessionSpec());
        assertTrue(h.cancels.get(0) instanceof GooglePayment);
        assertTrue(h.results.isEmpty());
    }

    @Test
    public void googlePayErrorCodeReachesOnError() throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        // With only CHINA_UNION_PAY accepted, Google Pay has no usable card method and reports
        // error code 10.
        spec.cardNetworks = Arrays.asList("CHINA_UNION_PAY");
        SheetHarness h = googlePay(spec);
        assertEquals("Error code: 10, Message: No usable CARD payment method", h.errors.get(0).getMessage());
    }

    private static SheetHarness alipayPlus() throws Exception {
        SheetHarness h = sheetFor("ALIPAY_PLUS", new StubGateway.SessionSpec());
        h.sheet.findViewById(R.id.beltazaAlipayPlusPayButton).performClick();
        h.awaitOutcome();
        return h;
    }

    @Test
    public void paidAlipayPlusSheetIsPolledUntilPaid() throws Exception {
        AlipayPlusClient.sheetPays = true;
        SheetHarness h = alipayPlus();
        assertEquals(h.errors.toString(), PaymentResult.Status.SUCCESS, h.results.get(0).getStatus());
        assertEquals("ALIPAY_PLUS", h.results.get(0).getResult().getString("payment_method"));
    }

    @Test
    public void canceledAlipayPlusSheetIsPolledOnceWhenTheHostResumes() throws Throwable {
        // sheetPays is false, so the Alipay+ sheet is canceled first.
        SheetHarness h = alipayPlus();
        assertTrue(h.cancels.get(0) instanceof AlipayPlusPayment);
        assertTrue(h.results.isEmpty());

        // The payer finished in the wallet after all; the host activity comes back.
        String orderId = lastOrderId(h);
        // The payer's later success in the wallet is recorded with a POST to the gateway for the
        // session's current order.
        HttpURLConnection confirm = (HttpURLConnection) new URL(
                gateway().baseUrl() + "/alipayplus/confirm?order_id=" + orderId).openConnection();
        confirm.setRequestMethod("POST");
        assertEquals(200, confirm.getResponseCode());
        // A resume after the cancel makes the sheet poll, and that poll finds the confirmed order.
        h.controller.pause().resume();
        idleUntil(() -> !h.results.isEmpty());
        // A second resume adds no result: the poll after a cancel happens once.
        h.controller.pause().resume();
        idleUntil(() -> true);
        assertEquals(1, h.results.size());
        assertEquals(PaymentResult.Status.SUCCESS, h.results.get(0).getStatus());
    }

    private static String lastOrderId(SheetHarness h) throws Throwable {
        // The session id is read from the sheet's private checkoutApi field, and a separate client
        // queries that session for its order id.
        CheckoutApi sheetApi = ReflectionHelpers.getField(h.sheet, "checkoutApi");
        return await(new CheckoutApi(h.activity, sheetApi.getCheckoutSessionId()).requestComponentCheckoutSessionPaymentsQuery()).data.orderId;
    }

    @Test
    public void weChatPaymentStopsAtTheOpenSdkCheckAndIsPolledWhenTheHostResumes() throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.methods = Collections.singletonList("WECHAT_PAY_GLOBAL");
        String session = gateway().createSession(spec);
        SheetHarness h = new SheetHarness().open(session);
        h.sheet.findViewById(R.id.beltazaWeChatPayButton).performClick();
        h.awaitOutcome();
        // No WeChat app is installed, so the open SDK's own check ends the hand-off.
        assertEquals("WeiXinApi: Not supported", h.errors.get(0).getMessage());

        // WeChat's server reports the payment; the host activity comes back.
        h.controller.pause().resume();
        idleUntil(() -> true);
        assertTrue(h.results.isEmpty());
        // Once the gateway records the WeChat payment, the next resume polls and finds it paid.
        assertTrue(gateway().completeWeChatPayment(session));
        h.controller.pause().resume();
        idleUntil(() -> !h.results.isEmpty());
        assertEquals(PaymentResult.Status.SUCCESS, h.results.get(0).getStatus());
        assertEquals("WECHAT_PAY_GLOBAL", h.results.get(0).getResult().getString("payment_method"));
    }
}
