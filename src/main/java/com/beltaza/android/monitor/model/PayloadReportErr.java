/*
 * An error report: the error's type, message and stack, with the recent log steps and user
 * actions that Monitor attaches.
 */
package com.beltaza.android.monitor.model;

import com.beltaza.android.monitor.model.dto.LogStep;
import com.beltaza.android.monitor.model.dto.UserAction;
import com.beltaza.android.monitor.model.dto.enums.ErrorType;
import com.beltaza.android.utils.exception.BeltaZaApiException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Both from-methods on the report classes build their object through withBase, which copies the
 * base's top-level fields and sets the type; here the type is "error", and logStep and userActions
 * stay null.
 */
public class PayloadReportErr extends PayloadReportBase {
    public String errorType;
    public String message;
    public String stack;
    public List<LogStep> logStep;
    public List<UserAction> userActions;

    public static PayloadReportErr from(PayloadReportBase base, Throwable t) {
        PayloadReportErr data = new PayloadReportErr().withBase(base, "error");
        // BeltaZaApiException and its subclasses count as API errors; every other throwable,
        // RuntimeException included, counts as a native error.
        data.errorType = t instanceof BeltaZaApiException ? ErrorType.API : ErrorType.NATIVE_ERROR;
        // A null message still gives text, e.g. "java.lang.IllegalStateException: null".
        data.message = t.getClass().getName() + ": " + t.getMessage();
        StringWriter stack = new StringWriter();
        // printStackTrace writes the frames and also the "Caused by" chain, so the stack string
        // carries the causes.
        t.printStackTrace(new PrintWriter(stack));
        data.stack = stack.toString();
        return data;
    }
}
