/*
 * Records one logged step: a message, optional JSON extra data and the wall-clock time in epoch
 * milliseconds, captured when from builds the instance.
 */
package com.beltaza.android.monitor.model.dto;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonObject;

public class LogStep {

    public String message;
    public JsonObject extra;
    public long utcMillis;

    @NonNull
    public static LogStep from(String message, JsonObject extra) {
        LogStep step = new LogStep();
        step.message = message;
        step.extra = extra;
        step.utcMillis = System.currentTimeMillis();
        return step;
    }
}
