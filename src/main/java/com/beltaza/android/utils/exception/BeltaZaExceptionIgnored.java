/*
 * BeltaZaException subtype that adds nothing; its constructors only forward the message and
 * optional throwable.
 */
package com.beltaza.android.utils.exception;

public class BeltaZaExceptionIgnored extends BeltaZaException {

  public BeltaZaExceptionIgnored(String message) {
    super(message);
  }

  public BeltaZaExceptionIgnored(String message, Throwable originThrowable) {
    super(message, originThrowable);
  }

}
