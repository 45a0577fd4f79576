/*
 * Result type with no fields, so nothing from a response is kept in it.
 */
package com.beltaza.android.checkout.model;

public class ResultCheckout3DSCallback {
}
