/*
 * Holds the base payload that every monitoring report starts from: what the SDK puts there (page,
 * USER_ID, ENV) and what setBasePayloadJson adds (project id, monitor session id, installation id).
 */
package com.beltaza.android.monitor.http;

import android.content.Context;

import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.PayloadReportBase;
import com.beltaza.android.utils.gson.JsonObject;

public final class MonitorHttpClient {
    private static final JsonObject basePayloadJson = new JsonObject();

    private MonitorHttpClient() {
    }

    /**
     * The live object, so callers may add fields to every later report.
     */
    public static JsonObject getBasePayloadJson() {
        return basePayloadJson;
    }

    public static void setBasePayloadJson(Context context, String projectId, JsonObject json) {
        basePayloadJson.putAll(json);
        basePayloadJson.fluentPut("PID", projectId)
                .fluentPut("SESSION_ID", Monitor.getMonitorSessionId())
                .fluentPut("INSTALLATION_ID", PayloadReportBase.getInstallationIdValue(context));
    }

    public static PayloadReportBase getBaseReportPayload() {
        PayloadReportBase payload = new PayloadReportBase();
        payload.base.putAll(basePayloadJson);
        return payload;
    }
}
