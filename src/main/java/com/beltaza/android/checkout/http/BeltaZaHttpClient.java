/*
 * Lazily builds one shared HttpClient for the SDK. Its default headers identify the platform, the
 * SDK version, the host app package, signature hash and app code, and the installation id. An
 * interceptor reports every response, with its duration, to Monitor. getInstance uses
 * double-checked locking on the class, so construction runs once and later calls return the same
 * client.
 */
package com.beltaza.android.checkout.http;

import android.content.Context;

import com.beltaza.android.checkout.internal.BuildInfo;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.PayloadReportBase;
import com.beltaza.android.utils.HttpClient;
import com.beltaza.android.utils.PackageUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.PerformanceUtils;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

import okhttp3.Request;
import okhttp3.Response;

public final class BeltaZaHttpClient {
    public final static String TAG = "BeltaZaHttpClient";

    private BeltaZaHttpClient() { /* private */ }
    /**
     * volatile lets the unsynchronized first check see a published instance without taking the
     * lock.
     */
    private static volatile HttpClient INSTANCE;

    public static HttpClient getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BeltaZaHttpClient.class) {
                if (INSTANCE == null) {
                    PerformanceUtils.measureTime("GetHttpClient", () -> {
                        HttpClient client = new HttpClient();
                        client.setReqLogEnable(false);
                        // Header values are read from the context passed on the first call only;
                        // contexts given to later calls are ignored.
                        client.setDefaultHeaders(new JsonObject()
                            .fluentPut("X-App-Platform", "android")
                            .fluentPut("X-Sdk-Version", BuildInfo.getSdkFullVersionName())
                            .fluentPut("X-App-Package", PackageUtils.getHostAppPackageNameSafe(context))
                            .fluentPut("X-App-Hash", PackageUtils.getHostAppSignatureMD5(context))
                            .fluentPut("X-App-Code", PackageUtils.getHostAppCode(context))
                            .fluentPut("X-Installation-Id", PayloadReportBase.getInstallationIdValue(context))
                        );
                        client.setInterceptor(new HttpClient.Interceptor() {
                            @Override
                            public void onResponse(Request request, Response response, String fullStr) {
                                // The duration stays -1 when the request carries no RequestTiming
                                // tag. Example: startNs 1,000,000,000 and endNs 1,250,000,000 give
                                // 250,000,000 ns, which divided by 1,000,000 is 250 ms.
                                long costMs = -1;
                                Object tag = request.tag();
                                if (tag instanceof HttpClient.RequestTiming) {
                                    long startNs = ((HttpClient.RequestTiming) tag).startNs;
                                    long endNs = System.nanoTime();
                                    costMs = (endNs - startNs) / 1_000_000;
                                }
                                // A failure to send the log is swallowed. A warning with code, url
                                // and tag is written only when the response status is 400 or
                                // higher, so send failures on other responses are dropped
                                // silently.
                                Monitor.monitor.sendLogApi(request, response, fullStr, costMs).catchError(e -> {
                                    if (response.code() >= 400) {
                                        final int code = response.code();
                                        String text = StringUtils.fillByMap(
                                            "[code={code},url={url}] {tag} Monitor::sendLogApi",
                                            new JsonObject()
                                                .fluentPut("code", code)
                                                .fluentPut("url", request.url().toString())
                                                .fluentPut("tag", TAG)
                                        );
                                        BeltaZaLogger.logger.warning(text, e);
                                    }
                                });
                            }
                        });
                        // Published only once configured, so a thread that skips the lock never
                        // sees a client without its headers and interceptor.
                        INSTANCE = client;
                    });
                }
            }
        }
        return INSTANCE;
    }
}
