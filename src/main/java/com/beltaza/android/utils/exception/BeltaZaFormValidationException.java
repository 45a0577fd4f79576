/*
 * BeltaZaException subtype for form validation failures, carrying only a message.
 */
package com.beltaza.android.utils.exception;

public class BeltaZaFormValidationException extends BeltaZaException {

  public BeltaZaFormValidationException(String message) {
    super(message);
  }

}
