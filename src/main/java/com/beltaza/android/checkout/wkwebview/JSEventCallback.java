/*
 * Receives one JSEvent, such as a close-tapped event from the checkout page.
 */
package com.beltaza.android.checkout.wkwebview;

public interface JSEventCallback {
    void invoke(JSEvent event);
}
