/*
 * Robolectric tests that run the SDK against the stub gateway. Before each test, setUp starts the
 * gateway, builds an activity and initialises BeltaZa in SANDBOX. The tests then check three
 * things: the fraud detection ids end up in one Base64 JSON object, the Google Pay payment data
 * request follows the session's settings, and the view model publishes whether Google Pay can be
 * used.
 */
package com.beltaza.android.checkout;

import static com.beltaza.android.testing.StandIns.await;
import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.payments.googlepay.CheckoutViewModel;
import com.beltaza.android.checkout.payments.googlepay.PaymentsUtil;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;
import com.beltaza.stubs.gateway.StubGateway;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OutsideSdkTest {
    private ComponentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The gateway is started before BeltaZa.init, so the SDK meets it from its first request.
        gateway();
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
    }

    @Test
    public void fraudIdsOfStripeAndWorldPayAreMergedIntoBase64() throws Throwable {
        PayloadCheckoutApiSessionPayments payload = PayloadCheckoutApiSessionPayments.from(activity, "ck_test", null, "",
                CheckoutPayment.from(PaymentMethodName.BANKCARD), null, new Address(), "");
        await(payload.fillFraudDetectionId(activity));
        // The field holds Base64 of a JSON object; decoding and parsing it exposes one id per
        // provider key.
        JsonObject ids = JsonObject.parseObject(StringUtils.fromBase64String(payload.browser.fraudDetectionId));
        // Passing the value as the message shows the actual id when the pattern fails.
        assertTrue(ids.getString("s"), ids.getString("s").matches("rse_[0-9a-f]{24}"));
        assertTrue(ids.getString("w"), ids.getString("w").matches("[0-9a-f]{32}"));
    }

    @Test
    public void googlePayRequestFollowsSessionConfiguration() throws Throwable {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.methods = Arrays.asList("GOOGLE_PAY");
        // The request is expected to hold only VISA and MASTERCARD: MASTER_CARD must come out
        // under Google Pay's name, and CHINA_UNION_PAY must be dropped.
        spec.cardNetworks = Arrays.asList("VISA", "MASTER_CARD", "CHINA_UNION_PAY");
        ResultComponentCheckoutApiSessionInfo info = await(new CheckoutApi(activity, gateway().createSession(spec))
                .requestComponentCheckoutSessionInfo()).data;

        JSONObject request = PaymentsUtil.getPaymentDataRequest(info);
        JSONObject card = request.getJSONArray("allowedPaymentMethods").getJSONObject(0);
        // The array's JSON text is compared, so the order of the networks matters too.
        assertEquals("[\"VISA\",\"MASTERCARD\"]", card.getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString());
        JSONObject gatewayParams = card.getJSONObject("tokenizationSpecification").getJSONObject("parameters");
        // The gateway name comes from the SDK environment the test initialised, SANDBOX.
        assertEquals(BeltaZaEnv.SANDBOX.getGooglePayGatewayTokenizationName(), gatewayParams.getString("gateway"));
        // Merchant id, price, currency and merchant name are not set by this spec, so they are the
        // stub session's own values.
        assertEquals("M-1001", gatewayParams.getString("gatewayMerchantId"));
        assertEquals("25.00", request.getJSONObject("transactionInfo").getString("totalPrice"));
        assertEquals("USD", request.getJSONObject("transactionInfo").getString("currencyCode"));
        assertEquals("Demo Shop", request.getJSONObject("merchantInfo").getString("merchantName"));
    }

    @Test
    public void googlePayReadinessReachesTheViewModel() {
        // AndroidViewModel gets the application through the activity's default factory; its
        // constructor already starts the isReadyToPay request.
        CheckoutViewModel model = new ViewModelProvider(activity).get(CheckoutViewModel.class);
        // canUseGooglePay stays null until the isReadyToPay listener runs; it is set even when the
        // request fails, so this wait ends either way.
        idleUntil(() -> model.canUseGooglePay.getValue() != null);
        // True only when the request succeeded and its result was true.
        assertTrue(model.canUseGooglePay.getValue());
    }
}
