/*
 * Stand-in for the Cardinal Mobile SDK: the outcome of a setup or a challenge.
 */
package com.cardinalcommerce.cardinalmobilesdk.models;

public class ValidateResponse {
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";

    public final String actionCode;
    public final String errorDescription;

    public ValidateResponse(String actionCode, String errorDescription) {
        this.actionCode = actionCode;
        this.errorDescription = errorDescription;
    }
}
