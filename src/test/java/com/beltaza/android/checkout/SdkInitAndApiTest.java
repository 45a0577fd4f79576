/*
 * Checks SDK start-up, the monitoring reports and the two HTTP clients against StubGateway under
 * Robolectric. setUp gives each test a gateway and a live ComponentActivity. Every test that talks
 * to the gateway calls BeltaZa.init first. The first test causes one report of each kind and reads
 * them back with find. The API tests pass each request to await and compare the parsed DTO fields.
 * The last test forces the static initialized flag off to show that payment classes refuse to
 * start without init.
 */
package com.beltaza.android.checkout;

import static com.beltaza.android.testing.StandIns.await;
import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.enums.AddressItem;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.NameOfPubDataDictGet;
import com.beltaza.android.checkout.payments.card.BankCardPayment;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.exception.BeltaZaApiException;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.stubs.gateway.StubGateway;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitAndApiTest {
    private ComponentActivity activity;
    private StubGateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = gateway();
        // setup() drives the activity through create, start and resume, so it can serve as a live
        // context for init and for the API clients.
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    @Test
    public void initAndEveryReportKindReachTheMonitoringServiceSigned() throws Throwable {
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
        assertTrue(BeltaZa.isInitialized());
        // The info request is made here only so that an "api" report for /app/v1/info exists to be
        // checked below.
        await(new CheckoutApi(activity, gateway.createSession(new StubGateway.SessionSpec())).requestComponentCheckoutSessionInfo());
        // The payload uses the SDK's own JsonObject with fluentPut, not the Gson JsonObject that
        // find returns.
        Monitor.monitor.recordUserAction(UserActionType.ActionClick, new com.beltaza.android.utils.gson.JsonObject().fluentPut("name", "pay"));
        Monitor.monitor.sendError(new BeltaZaException("boom"));
        // The four reports need not arrive together, so the test waits until find sees every one
        // of them before it reads any.
        idleUntil(() -> find("track", "androidSdk:initialized") != null && find("api", "/app/v1/info") != null
                && find("userAction", "ActionClick") != null && find("error", "boom") != null);

        JsonObject report = find("track", "androidSdk:initialized");
        // The page field is the activity's class name, then "|", then further text that is not
        // checked.
        assertTrue(report.get("page").getAsString().startsWith(ComponentActivity.class.getName() + "|"));
        assertEquals("M-1001", report.get("USER_ID").getAsString());
        assertEquals("gray", report.get("ENV").getAsString());
        // The installation id is only required to be non-empty, since its value differs from one
        // install to another.
        assertFalse(report.get("INSTALLATION_ID").getAsString().isEmpty());
        assertTrue(report.has("networkType"));
        // Only the signature's length is checked (64 characters); its value is not recomputed
        // here.
        assertEquals(64, report.get("signature").getAsString().length());
        assertEquals(200, find("api", "/app/v1/info").get("code").getAsInt());
    }

    /** A report of the kind whose JSON mentions the text; the stand-in keeps only validly signed ones. */
    private JsonObject find(String type, String text) {
        // Reports are scanned in the order the gateway returns them, and the first match wins.
        // Matching on the whole JSON text lets the text sit in any field, for example "boom"
        // inside the error message. A null result keeps the idleUntil condition above false until
        // the report arrives.
        for (JsonObject r : gateway.reports()) {
            if (type.equals(r.get("type").getAsString()) && r.toString().contains(text)) return r;
        }
        return null;
    }

    @Test
    public void checkoutApiReadsSessionAndQueryAndRejectsErrorCodes() throws Throwable {
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.amount = 12.5;
        // The returned id is the only link between this session and the CheckoutApi built from it.
        String sessionId = gateway.createSession(spec);

        CheckoutApi api = new CheckoutApi(activity, sessionId);
        CheckoutApi.CCSInfoResponse info = await(api.requestComponentCheckoutSessionInfo());
        assertEquals(CheckoutStatus.PROCESSING, info.data.status);
        // An amount of 12.5 prints with two decimals and the currency on both sides: "$12.50 USD".
        assertEquals("$12.50 USD", info.data.transAmount.toPriceString(null));
        assertEquals("Demo Shop", info.data.getMerchantNameSafe());
        assertTrue(info.data.isBankCardPaySupported());
        // The payments query reports the same PROCESSING status as the info call while nothing has
        // been paid.
        assertEquals(CheckoutStatus.PROCESSING, await(api.requestComponentCheckoutSessionPaymentsQuery()).data.status);

        try {
            // "cs_missing" was never created, so await has to rethrow the failure as a
            // BeltaZaApiException that carries the gateway's ret code.
            await(new CheckoutApi(activity, "cs_missing").requestComponentCheckoutSessionInfo());
            fail("an unknown session must reject");
        } catch (BeltaZaApiException e) {
            assertEquals(StubGateway.ERR_SESSION_NOT_FOUND, e.getRetCode());
        }
    }

    @Test
    public void publicApiServesDictionariesAndAddressStyles() throws Throwable {
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
        PublicApi api = PublicApi.getInstance(activity);
        // The first entry of the country dictionary is checked, so this line depends on the order
        // the gateway sends.
        assertEquals("DE", await(api.requestPubDataDictGet(NameOfPubDataDictGet.COUNTRY)).data.values.get(0).value);

        // The sorted US style starts with ADDRESS_1 and ends with POST_CODE; the fields between
        // them are not checked.
        List<AddressStyleListItem> style = await(api.requestAddressStyle("US")).data.getAddressStyleListSorted();
        assertEquals(AddressItem.ADDRESS_1, style.get(0).addressItem);
        assertEquals(AddressItem.POST_CODE, style.get(style.size() - 1).addressItem);
        assertTrue(await(api.requestAddressStyle("FR")).data.defaultStyle);

        // Index 1 of the DE province list is Bayern; its code DE-BY is then used as the key for
        // the city dictionary.
        assertEquals("Bayern", await(api.requestAddressProvinceDict("DE")).data.get(1).description);
        assertEquals("München", await(api.requestAddressCityDict("DE-BY")).data.get(0).description);
    }

    @Test
    public void paymentClassesRefuseToStartBeforeInit() {
        // initialized is static, so it is forced to false here instead of depending on whether
        // another test has already called init.
        ReflectionHelpers.setStaticField(BeltaZa.class, "initialized", false);
        assertThrows(BeltaZaExceptionIgnored.class, () -> new BankCardPayment(activity));
    }
}
