/*
 * Holds error-category strings as static constants; the private constructor means the class is
 * never instantiated.
 */
package com.beltaza.android.monitor.model.dto.enums;

/**
 * Allowed values are `api`, `Action`, `track`, `Native-Error`, `Other-Error`
 */
public final class ErrorType {

    public static final String API = "api";
    public static final String ACTION = "Action";
    public static final String TRACK = "track";
    public static final String NATIVE_ERROR = "Native-Error";
    public static final String UNKNOWN = "Other-Error";

    private ErrorType() {}
}
