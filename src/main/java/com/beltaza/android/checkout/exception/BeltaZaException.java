/*
 * Unchecked base for the checkout errors, which holds its cause in a public field instead of
 * passing it to RuntimeException.
 */
package com.beltaza.android.checkout.exception;

public class BeltaZaException extends RuntimeException {
    public Throwable originThrowable;

    public BeltaZaException(String message, Throwable originThrowable) {
        super(message);
        this.originThrowable = originThrowable;
    }

    public BeltaZaException(String message) {
        this(message, null);
    }
}
