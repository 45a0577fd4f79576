/*
 * Robolectric tests of the web checkout route and its neighbours, each starting from a merchant
 * ComponentActivity that setUp creates and the SDK is initialised on for SANDBOX. The web tests
 * start checkout, build the WebView activity from the intent the merchant started, and play the
 * page by calling its JavaScript bridge directly. returnResult then carries the web activity's
 * result back to the merchant, and the test reads which of the results and closes lists received
 * it. Other tests cover the deprecated onPaymentResult route, the deep-link handler activity and
 * the brand footer's debug dialog.
 */
package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.ui.screen.BeltaZaSdkDeepLinkHandlerActivity;
import com.beltaza.android.checkout.ui.widget.BeltaZaBrandFooter;
import com.beltaza.android.checkout.wkwebview.BeltaZaWKWebViewActivity;
import com.beltaza.android.checkout.wkwebview.JSEvent;
import com.beltaza.android.checkout.wkwebview.jsinterfaces.PaymentJSInterface;
import com.beltaza.android.checkout.wkwebview.jsinterfaces.ThreeDSJSInterface;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebCheckoutTest {
    /** The SANDBOX environment's own checkout page; nothing is fetched under Robolectric. */
    private static final String PAGE = "https://checkout-sandbox.aq.payments.example/hp/pay/";

    private ActivityController<ComponentActivity> controller;
    private ComponentActivity merchant;
    /**
     * Every PaymentResult handed to onResult, in arrival order; tests read index 0.
     */
    private final List<PaymentResult> results = new ArrayList<>();
    /**
     * JSEvents given to the close callback, whether passed to goPayWithCallback or to
     * registerForActivityResult.
     */
    private final List<JSEvent> closes = new ArrayList<>();
    private final PaymentResultCallback onResult = results::add;

    @Before
    public void setUp() throws Exception {
        // gateway() runs before init, so the SANDBOX configuration already holds the local
        // server's base URL when init is given SANDBOX; the activity is only created here, and
        // each test moves it on itself.
        gateway();
        controller = Robolectric.buildActivity(ComponentActivity.class);
        merchant = controller.create().get();
        BeltaZa.init(merchant, conf(), BeltaZaEnv.SANDBOX);
    }

    /**
     * goPay sends the payer out through an ACTION_VIEW intent for the package com.android.chrome,
     * whose data is the SANDBOX page URL with the session id appended, here PAGE + "cs_1".
     */
    @Test
    public void withoutWebViewPaymentRequestsTheEntryPointsOpenTheBrowser() {
        controller.start().resume();
        BeltaZa.goPay(merchant, "cs_1", onResult);
        Intent browser = shadowOf(merchant).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE + "cs_1", browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
    }

    /** Starts the web checkout, then plays the page: it loads on the given URL and calls the bridge. */
    private BeltaZaWKWebViewActivity openPage(String pageUrl) {
        // The entry call is made while the merchant is only created; the intent it leads to is
        // read after start and resume.
        BeltaZa.goPayWithCallback(merchant, "cs_2", onResult, closes::add);
        controller.start().resume();
        Intent started = shadowOf(merchant).getNextStartedActivity();
        // The web activity learns its page from the webUrl extra: PAGE followed by the session id.
        assertEquals(PAGE + "cs_2", started.getStringExtra("webUrl"));
        // setup() runs the activity through create, start and resume; the next assert checks that
        // it loaded the extra's URL into its WebView.
        BeltaZaWKWebViewActivity web = Robolectric.buildActivity(BeltaZaWKWebViewActivity.class, started).setup().get();
        ShadowWebView page = shadowOf(web.webview);
        assertEquals(PAGE + "cs_2", page.getLastLoadedUrl());
        // When a different host is wanted, a second load replaces the last loaded URL, which is
        // what the bridge later sees; an equal URL is not loaded twice.
        if (!pageUrl.equals(page.getLastLoadedUrl())) web.webview.loadUrl(pageUrl);
        // Calls the activity's own WebChromeClient with a title, as a loaded page would, before
        // any bridge call.
        page.getWebChromeClient().onReceivedTitle(web.webview, "Checkout");
        return web;
    }

    private PaymentJSInterface bridge(BeltaZaWKWebViewActivity web) {
        // Returns the object the activity registered with addJavascriptInterface under that name;
        // tests call its methods as the page's script would.
        return (PaymentJSInterface) shadowOf(web.webview).getJavascriptInterface(BeltaZaWKWebViewActivity.webviewPaymentJSInterfaceName);
    }

    private void returnResult(BeltaZaWKWebViewActivity web) {
        // The web activity must already be finishing; receiveResult matches its intent to the
        // merchant's request and delivers the code and data, and idleUntil(() -> true) is one idle
        // pass so callbacks queued by the result run before the asserts.
        assertTrue(web.isFinishing());
        shadowOf(merchant).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        idleUntil(() -> true);
    }

    @Test
    public void pageSuccessEndsTheActivityWithAPaymentResult() {
        // Built on its own WebView, not the checkout page's; the rest of the test shows the later
        // payment still succeeds after it.
        new ThreeDSJSInterface(new WebView(merchant), null); // a 3DS challenge earlier in the process
        BeltaZaWKWebViewActivity web = openPage(PAGE + "cs_2");
        // A result object plus message finishes the activity with RESULT_OK; after the return trip
        // the callback sees SUCCESS and the page's order_id o-9, while no close event arrives.
        bridge(web).onSuccess("{\"result\":{\"order_id\":\"o-9\"},\"message\":\"paid\"}");
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        returnResult(web);
        assertEquals(PaymentResult.Status.SUCCESS, results.get(0).getStatus());
        assertEquals("o-9", results.get(0).getResult().getString("order_id"));
        assertTrue(closes.isEmpty());
    }

    @Test
    public void pageCloseReachesTheCloseCallback() {
        BeltaZaWKWebViewActivity web = openPage(PAGE + "cs_2");
        // A close tap finishes with RESULT_CANCELED; the close callback gets CLOSE_TAPPED with the
        // page's data object, here reason user, and no PaymentResult is delivered.
        bridge(web).onCloseTapped("{\"data\":{\"reason\":\"user\"}}");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        returnResult(web);
        assertTrue(results.isEmpty());
        assertEquals(JSEvent.JSEventType.CLOSE_TAPPED, closes.get(0).getType());
        assertEquals("user", closes.get(0).getData().getString("reason"));
    }

    @Test
    public void bridgeRefusesPagesOfOtherHosts() {
        // With the WebView last on a host outside the gateway's domain, onSuccess neither finishes
        // nor reports; a toast naming the host appears instead.
        BeltaZaWKWebViewActivity web = openPage("https://pay.elsewhere.test/checkout/cs_2");
        bridge(web).onSuccess("{}");
        assertFalse(web.isFinishing());
        assertEquals("Blocked: untrusted host: pay.elsewhere.test", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deprecatedOnPaymentResultHandsTheActivityResultToTheStoredCallbacks() {
        // The stored callbacks are used by onPaymentResult: RESULT_OK reads the PaymentResult
        // string from the named extra, and RESULT_CANCELED with null data reaches the close
        // callback as an UNKNOWN event.
        BeltaZa.registerForActivityResult(merchant, onResult, closes::add);
        // toString gives the form the SDK reads back, so the extra carries status EXPIRED.
        Intent data = new Intent().putExtra(BeltaZaWKWebViewActivity.BeltaZaWKWebViewActivityResultIntentExtraFieldName,
                new PaymentResult(PaymentResult.Status.EXPIRED, new JsonObject(), "late").toString());
        BeltaZa.onPaymentResult(BeltaZaWKWebViewActivity.REQUEST_CODE, Activity.RESULT_OK, data);
        BeltaZa.onPaymentResult(BeltaZaWKWebViewActivity.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(PaymentResult.Status.EXPIRED, results.get(0).getStatus());
        assertEquals(JSEvent.JSEventType.UNKNOWN, closes.get(0).getType());
    }

    @Test
    public void deepLinkReachesTheCallbackAndFinishesAfterItsPromise() {
        List<BeltaZaSdkDeepLinkHandlerActivity.SdkDeepLinkReturnResult> links = new ArrayList<>();
        // One-slot array so the lambda can hand the promise's resolver out to the test.
        SimplePromise.Resolver<?>[] done = {null};
        BeltaZaSdkDeepLinkHandlerActivity.setSdkDeepLinkCallback(link -> {
            links.add(link);
            return new SimplePromise<>((resolve, reject) -> done[0] = resolve);
        });
        BeltaZaSdkDeepLinkHandlerActivity handler = Robolectric.buildActivity(BeltaZaSdkDeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shopdemo://pay/return?status=success&order=o-1"))).setup().get();
        // The deep link arrives split into scheme, host, path (keeping its leading slash) and
        // query parameters.
        assertEquals("shopdemo", links.get(0).scheme);
        assertEquals("pay", links.get(0).host);
        assertEquals("/return", links.get(0).path);
        assertEquals("success", links.get(0).params.getString("status"));
        // The handler stays open while the callback's promise is pending.
        assertFalse(handler.isFinishing());
        // After resolving, idleUntil runs the main looper until the handler reports finishing.
        done[0].resolve(null);
        idleUntil(handler::isFinishing);

        // An intent with no data finishes the handler at once without calling the callback, so
        // links still holds one entry.
        BeltaZaSdkDeepLinkHandlerActivity empty = Robolectric.buildActivity(BeltaZaSdkDeepLinkHandlerActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(1, links.size());
    }

    @Test
    public void debugDialogListsSdkHostConfigurationEnvironmentAndDevice() {
        controller.start().resume();
        BeltaZaBrandFooter footer = new BeltaZaBrandFooter(merchant);
        // Host-supplied pairs are listed beside the collected ones as Key: value lines, e.g.
        // Host.Build: 42.
        footer.setDebugInfo(new JsonObject().fluentPut("Host.Build", "42").fluentPut("Env.Name", "staging"));
        footer.showDebugInfo();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a ViewGroup whose first child is the TextView holding the whole
        // listing.
        String text = String.valueOf(((TextView) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText());
        assertTrue(text, text.contains("Sdk.Version: 1.1-Release.build"));
        assertTrue(text, text.contains("App.PackageName: " + merchant.getPackageName()));
        // M-1001 comes from conf(), so the dialog reads the configuration given to init.
        assertTrue(text, text.contains("Conf.gatewayMerchantId: M-1001"));
        assertTrue(text, text.contains("Env.Name: staging"));
        assertTrue(text, text.contains("Sys.DeviceInfo: "));
        assertTrue(text, text.contains("Host.Build: 42"));

        // Without debug info from the host, the collected values alone are listed.
        new BeltaZaBrandFooter(merchant).showDebugInfo();
        // A footer without host debug info still opens a dialog of its own, distinct from the
        // first one.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
