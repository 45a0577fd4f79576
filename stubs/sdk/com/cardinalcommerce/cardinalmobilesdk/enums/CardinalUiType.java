/*
 * Stand-in for the Cardinal Mobile SDK: the challenge interface kinds.
 */
package com.cardinalcommerce.cardinalmobilesdk.enums;

public enum CardinalUiType {
    BOTH
}
