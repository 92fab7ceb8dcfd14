package com.mivotro.security.passwordbe;

/**
 * A password back end could not be initialized.
 */
public class InitializationException extends Exception {

  public InitializationException(String message) {
    super(message);
  }
}
