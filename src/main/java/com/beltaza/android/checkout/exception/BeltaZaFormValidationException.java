/*
 * Unchecked checkout error that carries only a message and no cause.
 */
package com.beltaza.android.checkout.exception;

public class BeltaZaFormValidationException extends BeltaZaException {

    public BeltaZaFormValidationException(String message) {
        super(message);
    }
}
