/*
 * Unchecked base exception that keeps an optional underlying throwable in a public field, while
 * getCause() stays null.
 */
package com.beltaza.android.utils.exception;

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
