/*
 * Posts report payloads to the monitoring service of the environment that Monitor chose, read at
 * each send, through a plain HttpClient of its own (the SDK's client reports every response to
 * Monitor, which would loop).
 */
package com.beltaza.android.monitor.api;

import android.content.Context;

import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.MonitorEnvironment;
import com.beltaza.android.utils.HttpClient;
import com.beltaza.android.utils.ResponseData;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

public final class MonitorApi {
    public static final String REPORT_PATH = "/fe/report/v1";

    private static volatile MonitorApi INSTANCE;

    private final HttpClient client = new HttpClient();

    private MonitorApi() {
    }

    public static MonitorApi getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MonitorApi.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MonitorApi();
                }
            }
        }
        return INSTANCE;
    }

    public static final class MonitorFeReportV1Response extends ResponseData<JsonObject> { }

    public SimplePromise<MonitorFeReportV1Response> send(JsonObject payload) {
        String base = Monitor.getCurrentEnv().getConfigurationObj().getString(MonitorEnvironment.KEY_BASE_URL_TEMPLATE);
        return client.post(base.replaceAll("/+$", "") + REPORT_PATH, payload, JsonObject.class)
                .then(d -> d.copyTo(new MonitorFeReportV1Response()));
    }
}
