/*
 * An API log report: the request's method and URL, the response code, the time it took, and the
 * response's trace id and shortened body.
 */
package com.beltaza.android.monitor.model;

import com.beltaza.android.monitor.model.dto.ExtraData;

import okhttp3.Request;
import okhttp3.Response;

public class PayloadReportLogApiReq extends PayloadReportBase {
    public String method;
    public String url;
    public int code;
    public long timeCost;
    public ExtraData extra;

    public static PayloadReportLogApiReq from(PayloadReportBase base, Request request, Response response, String message, long timeCost) {
        PayloadReportLogApiReq data = new PayloadReportLogApiReq().withBase(base, "api");
        data.method = request.method();
        data.url = request.url().toString();
        data.code = response.code();
        data.timeCost = timeCost;
        data.extra = new ExtraData();
        data.extra.traceId = response.header("X-Trace-Id");
        data.extra.setResponseResultString(message);
        return data;
    }
}
