/*
 * Shared test helpers. gateway() starts one local gateway per class loader that loads this class
 * and points the SANDBOX checkout and monitor base URLs at it; conf() supplies fixed configuration
 * values. idleUntil drives the Robolectric main looper until a condition holds, and await uses it
 * to wait for a SimplePromise to settle.
 */
package com.beltaza.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltaza.android.checkout.BeltaZaConfiguration;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.BeltaZaEnvironment;
import com.beltaza.android.monitor.MonitorEnv;
import com.beltaza.android.monitor.MonitorEnvironment;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.stubs.gateway.StubGateway;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the stand-in gateway once per sandbox, points the SDK at it, and runs the main looper. */
public final class StandIns {
    /**
     * The value the debug-dialog test expects under Conf.gatewayMerchantId.
     */
    public static final String MERCHANT_ID = "M-1001";
    private static StubGateway gateway;

    private StandIns() {
    }

    /**
     * synchronized so concurrent callers share one server; later calls return it without touching
     * the environments again.
     */
    public static synchronized StubGateway gateway() throws Exception {
        if (gateway == null) {
            gateway = StubGateway.start();
            BeltaZaEnv.SANDBOX.getEnvConfigurationObj().fluentPut(BeltaZaEnvironment.KEY_CHECKOUT_API_BASE_URL, gateway.baseUrl());
            MonitorEnv.SANDBOX.getConfigurationObj().fluentPut(MonitorEnvironment.KEY_BASE_URL_TEMPLATE, gateway.baseUrl());
        }
        return gateway;
    }

    public static BeltaZaConfiguration conf() {
        return new BeltaZaConfiguration() {
            @Override
            public String getGatewayMerchantId() {
                return MERCHANT_ID;
            }

            @Override
            public String getClientKey() {
                return "ck_test";
            }

            @Override
            public String getLocale() {
                return "en-US";
            }

            @Override
            public String getWeChatPayAppId() {
                return "wx-demo-app";
            }

            @Override
            public String getAlipayPlusAcquirerId() {
                return "ACQ-1";
            }
        };
    }

    /** Runs the main looper, moving its clock on, until the condition holds (20 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The 20 s limit is real time, while each round moves the looper's clock 100 ms; the 5 ms
        // sleep gives other threads, such as the HTTP server's, time to answer.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs tasks due now even when the condition already held, so idleUntil(() ->
        // true) is one idle pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(SimplePromise<T> promise) throws Throwable {
        // A resolved value is wrapped in a one-element array, so a null value still differs from
        // no outcome yet and from a Throwable rejection.
        AtomicReference<Object> outcome = new AtomicReference<>();
        promise.then(v -> {
            outcome.set(new Object[]{v});
            return null;
        }).catchError(outcome::set);
        idleUntil(() -> outcome.get() != null);
        if (outcome.get() instanceof Throwable) throw (Throwable) outcome.get();
        //noinspection unchecked
        return (T) ((Object[]) outcome.get())[0];
    }
}
