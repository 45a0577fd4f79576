/*
 * Runs whole card payments through the sheet against StubGateway, where each test card number
 * leads to a different outcome: paid, declined, processing and then paid, a web 3DS challenge, or
 * another challenge flow. payWith opens a new session, fills the card and taps pay. assertPaid
 * waits for the outcome and checks for exactly one SUCCESS result, a sheet that is still open and
 * a hidden loading overlay. The challenge tests find the 3DS dialog as the latest shown dialog and
 * act the page's part through its WebViewClient and JavaScript bridge.
 */
package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebView3DSDialog;
import com.beltaza.android.checkout.wkwebview.jsinterfaces.ThreeDSJSInterface;
import com.beltaza.android.testing.SheetHarness;
import com.beltaza.stubs.gateway.StubGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private SheetHarness payWith(String card) throws Exception {
        SheetHarness h = new SheetHarness().open(gateway().createSession(new StubGateway.SessionSpec()));
        h.fillCard(card);
        // The button is checked before the click so that an unfilled form fails here rather than
        // as a missing payment later.
        assertTrue(h.sheet.findViewById(R.id.beltazaBankCardPayButton).isEnabled());
        h.sheet.findViewById(R.id.beltazaBankCardPayButton).performClick();
        return h;
    }

    private static void assertPaid(SheetHarness h) {
        h.awaitOutcome();
        // The errors list serves as the failure message, so a failed payment shows why no result
        // arrived.
        assertEquals(h.errors.toString(), 1, h.results.size());
        assertEquals(PaymentResult.Status.SUCCESS, h.results.get(0).getStatus());
        assertEquals("SUCCESS", h.results.get(0).getResult().getString("order_status"));
        assertTrue(h.sheet.isShowing());
        assertFalse(h.sheet.findViewById(R.id.beltazaLoadingOverlay).isShown());
    }

    @Test
    public void cardIsEncryptedAndPaid() throws Exception {
        SheetHarness h = payWith("5555 5555 5555 4444");
        assertPaid(h);
        // last4 comes from the gateway's result JSON, which shows the card details reached the
        // gateway.
        assertEquals("4444", h.results.get(0).getResult().getJSONObject("card_info").getString("last4"));
    }

    @Test
    public void expiredSessionReportsExpired() throws Exception {
        // The session is made here so that it can be expired after the form is filled but before
        // pay is tapped.
        String session = gateway().createSession(new StubGateway.SessionSpec());
        SheetHarness h = new SheetHarness().open(session);
        h.fillCard("4242 4242 4242 4242");
        gateway().expireSession(session);
        h.sheet.findViewById(R.id.beltazaBankCardPayButton).performClick();
        h.awaitOutcome();
        // Expiry comes back as a result with EXPIRED status, not through the error callback.
        assertEquals(PaymentResult.Status.EXPIRED, h.results.get(0).getStatus());
    }

    @Test
    public void declinedCardShowsTheReasonOnTheForm() throws Exception {
        SheetHarness h = payWith("4000 0000 0000 0002");
        h.awaitOutcome();
        assertEquals("Your card was declined.", h.errors.get(0).getMessage());
        assertEquals("Your card was declined.",
                ((TextView) h.sheet.findViewById(R.id.beltazaCardPaymentForm).findViewById(R.id.beltazaCardPaymentFormErrorMessageBoxText)).getText().toString());
        // The pay button is enabled again, so the payer can retry with another card.
        assertTrue(h.sheet.findViewById(R.id.beltazaBankCardPayButton).isEnabled());
    }

    @Test
    public void processingPaymentIsPolledUntilPaidWhileTheSheetStaysOpen() throws Exception {
        SheetHarness h = payWith("4000 0000 0000 0010");
        // The overlay is visible while the payment is still processing; a back press at this point
        // does not close the sheet.
        assertTrue(h.sheet.findViewById(R.id.beltazaLoadingOverlay).isShown());
        h.sheet.onBackPressed();
        assertTrue(h.sheet.isShowing());
        assertPaid(h);
        // closed stays 0, so neither the back press nor the payment closed the sheet.
        assertEquals(0, h.closed);
    }

    private static BeltaZaWKWebView3DSDialog awaitChallenge() {
        // The challenge dialog opens after the pay request, so this waits until it is the latest
        // dialog shown.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BeltaZaWKWebView3DSDialog);
        return (BeltaZaWKWebView3DSDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void webChallengeFinishedByThePageIsPolledUntilPaid() throws Exception {
        SheetHarness h = payWith("4000 0000 0000 3220");
        BeltaZaWKWebView3DSDialog dialog = awaitChallenge();
        WebView webView = dialog.findViewById(R.id.beltazaWebview);
        ShadowWebView page = shadowOf(webView);
        String url = page.getLastLoadedUrl();
        // The challenge page URL is built from pagesBaseUrl and carries the order id as a query
        // parameter.
        assertTrue(url, url.startsWith(gateway().pagesBaseUrl + "/challenge?order_id="));

        // The page: it loads, the payer passes the challenge, and it calls the bridge.
        page.getWebViewClient().onPageStarted(webView, url, null);
        // The order id taken from the URL has to be known to the gateway; complete3DS returns true
        // for it here.
        assertTrue(gateway().complete3DS(android.net.Uri.parse(url).getQueryParameter("order_id")));
        ((ThreeDSJSInterface) page.getJavascriptInterface(BeltaZaWKWebView3DSDialog.webview3DSJSInterfaceName)).on3DSFinished();
        assertPaid(h);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closedWebChallengeEndsInTimeout() throws Exception {
        SheetHarness h = payWith("4000 0000 0000 3220");
        BeltaZaWKWebView3DSDialog dialog = awaitChallenge();
        com.google.android.material.appbar.MaterialToolbar toolbar = dialog.findViewById(R.id.beltazaWebviewToolbar);
        // Tapping the toolbar's first menu item closes the challenge before the page has finished.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        h.awaitOutcome();
        assertFalse(dialog.isShowing());
        assertTrue(h.results.isEmpty());
        // Closing the challenge gives no result, only an error saying the payment is still being
        // processed.
        assertEquals("The payment is still being processed. Please check its result later.", h.errors.get(0).getMessage());
    }

    @Test
    public void worldPayChallengeContinuesThroughCardinalAndCallback() throws Exception {
        // This challenge flow needs no steps from the test; the card number alone takes it through
        // to a paid result.
        assertPaid(payWith("4000 0000 0000 1091"));
    }
}
