/*
 * Reporting client that sends error, API-call, tracking and user-action payloads to a monitoring
 * service. init must run first: it stores the context, picks the environment, creates the
 * MonitorApi and registers the base payload fields. Until then, every send resolves at once with
 * an empty response. Each send goes through buildAndSend, which builds the payload lazily, adds
 * the network type and a signature, and passes the JSON to MonitorApi. Log steps and user actions
 * are kept in static loggers and attached to error reports; most state is static, so the single
 * instance and the static getters share it.
 */
package com.beltaza.android.monitor;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltaza.android.monitor.api.MonitorApi;
import com.beltaza.android.monitor.http.MonitorHttpClient;
import com.beltaza.android.monitor.model.PayloadReportBase;
import com.beltaza.android.monitor.model.PayloadReportErr;
import com.beltaza.android.monitor.model.PayloadReportLogApiReq;
import com.beltaza.android.monitor.model.PayloadReportTrack;
import com.beltaza.android.monitor.model.PayloadReportUserAct;
import com.beltaza.android.monitor.model.dto.LogStep;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.monitor.model.dto.UserAction;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.monitor.qlist.LogStepLogger;
import com.beltaza.android.monitor.qlist.UserActionLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.android.utils.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Monitor {
    public static final String TAG = "Monitor";

    private interface PayloadBuilder<T extends PayloadReportBase> {
        T build();
    }

    /**
     * Stays SANDBOX until init picks an environment.
     */
    private static MonitorEnvironment currentEnv = MonitorEnv.SANDBOX;
    private static MonitorApi monitorApi;
    private Context ctx;

    private static String projectId;

    private static String monitorSessionId;

    public static String getMonitorSessionId() {
        return monitorSessionId;
    }

    public static String getProjectId() {
        return projectId;
    }

    private Monitor() {
        // Random session id: the Base64 form of a UUID string, set once, because the constructor
        // runs only through getInstance.
        monitorSessionId = Base64.encodeToString(
                UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static SimplePromise<MonitorApi.MonitorFeReportV1Response> emptyResponsePromise() {
        return SimplePromise.resolve(new MonitorApi.MonitorFeReportV1Response());
    }

    /**
     * A null callback, a builder that throws, or a null payload each yield an empty response
     * instead of an exception, so a reporting failure during building never reaches the caller.
     */
    private SimplePromise<MonitorApi.MonitorFeReportV1Response> buildAndSend(@Nullable PayloadBuilder<? extends PayloadReportBase> callback) {
        if (monitorApi == null) {
            return emptyResponsePromise();
        }

        PayloadReportBase data;
        try {
            data = ( callback != null ) ? callback.build() : null;
        } catch (Throwable ignore) {
            return emptyResponsePromise();
        }

        if (data == null) {
            return emptyResponsePromise();
        }

        data.fillNetworkType(ctx);
        data.fillSignature();
        return monitorApi.send(data.toJSONObject());
    }

    public Monitor init(Context context, String pid, String env, JsonObject payloadReportBase) {
        ctx = context;
        currentEnv = getMonitorEnvBy(env);
        monitorApi = MonitorApi.getInstance(context);

        // pid arrives Base64-encoded and is decoded before it is stored and used.
        projectId = StringUtils.fromBase64String(pid);

        // Tags the base payload with the internal environment name, for example "fat" becomes
        // "pre".
        MonitorHttpClient.setBasePayloadJson(context, projectId, payloadReportBase.fluentPut("ENV", getEnvInternalNameBy(env)));
        return this;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public SimplePromise<MonitorApi.MonitorFeReportV1Response> sendError(Throwable t) {
        // Ignored exceptions resolve with null rather than the empty response object used on the
        // other skip paths.
        if (t instanceof BeltaZaExceptionIgnored) {
            // ignored
            return SimplePromise.resolve(null);
        }

        return this.buildAndSend(() -> {
            PayloadReportErr data = PayloadReportErr.from(getBaseReportPayload(), t);

            // fill log step and user action
            data.logStep = logStepLogger.getAllLogs();

            data.userActions = userActionLogger.getAllLogs();

            return data;
        });
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public SimplePromise<MonitorApi.MonitorFeReportV1Response> sendLogApi(Request request, Response response, String message, long timeCost) {
        return this.buildAndSend(() -> PayloadReportLogApiReq.from(getBaseReportPayload(), request, response, message, timeCost));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public SimplePromise<MonitorApi.MonitorFeReportV1Response> sendTrackData(List<TrackReportBodyItem> trackReportBodyList) {
        return this.buildAndSend(() -> PayloadReportTrack.from(getBaseReportPayload(), trackReportBodyList));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public SimplePromise<MonitorApi.MonitorFeReportV1Response> sendTrackData(TrackReportBodyItem bodyItem) {
        return this.buildAndSend(() -> PayloadReportTrack.from(getBaseReportPayload(), Collections.singletonList(bodyItem)));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    private SimplePromise<MonitorApi.MonitorFeReportV1Response> sendUserAction(UserAction userAction) {
        return this.buildAndSend(() -> PayloadReportUserAct.from(getBaseReportPayload(), userAction));
    }

    private static final LogStepLogger logStepLogger = new LogStepLogger();

    public void recordLogStep(String msg, JsonObject extra) {
        LogStep log = LogStep.from(msg, extra);
        logStepLogger.add(log);
    }

    public void recordLogStep(String msg) {
        LogStep log = LogStep.from(msg, null);
        logStepLogger.add(log);
    }

    private static final UserActionLogger userActionLogger = new UserActionLogger();

    public void recordUserAction(@NonNull UserActionType type, JsonObject params) {
        UserAction userAction = UserAction.from(type.toString(), params);
        userActionLogger.add(userAction);
        // Each action is both kept for later error reports and sent at once; the returned promise
        // is discarded.
        sendUserAction(userAction);
    }

    private static PayloadReportBase getBaseReportPayload() {
        return MonitorHttpClient.getBaseReportPayload();
    }

    public static MonitorEnvironment getCurrentEnv() {
        return currentEnv;
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile Monitor INSTANCE;

    public static Monitor getInstance() {
        if (INSTANCE == null) {
            synchronized (Monitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Monitor();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Exact "local" first, then substring checks in order: "PROD_HK_2" lowercases to "prod_hk_2"
     * and maps to PROD_HK, while "fat" and "dev" fall through to SANDBOX.
     */
    private static MonitorEnv getMonitorEnvBy(@NonNull String env) {
        String e = env.toLowerCase();

        if (e.equals("local")) {
            return MonitorEnv.LOCAL;
        } else if (e.contains("prod_hk")) {
            return MonitorEnv.PROD_HK;
        } else if (e.contains("prod_eu")) {
            return MonitorEnv.PROD_EU;
        } else {
            return MonitorEnv.SANDBOX;
        }
    }

    @NonNull
    private static String getEnvInternalNameBy(@Nullable String env) {
        if (env == null) {
            return "";
        }

        String e = env.toLowerCase();

        switch (e) {
            case "local":
                return "local";
            case "fat":
                return "pre";
            case "dev":
                return "daily";
            case "sandbox":
                return "gray";
            default:
                // Any other "prod" prefix maps to "prod", as in "prod_eu"; something like
                // "staging" gives an empty name.
                return (e.startsWith("prod") ? "prod" : "");
        }
    }

    /**
     * Created when the class loads, so Monitor.monitor and getInstance return the same object.
     */
    public static final Monitor monitor = getInstance();
}
