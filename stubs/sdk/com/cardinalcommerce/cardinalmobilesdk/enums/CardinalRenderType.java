/*
 * Stand-in for the Cardinal Mobile SDK: the challenge kinds an app can render.
 */
package com.cardinalcommerce.cardinalmobilesdk.enums;

public enum CardinalRenderType {
    OTP,
    SINGLE_SELECT,
    MULTI_SELECT,
    OOB,
    HTML
}
