/*
 * Result holding a single url string and nothing else.
 */
package com.beltaza.android.checkout.model;

public class ResultCheckoutSessionSpSessionId {
    public String url;
}
