/*
 * Stand-in for the Cardinal Mobile SDK: the service environments.
 */
package com.cardinalcommerce.cardinalmobilesdk.enums;

public enum CardinalEnvironment {
    STAGING,
    PRODUCTION
}
