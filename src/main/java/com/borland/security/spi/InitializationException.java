package com.borland.security.spi;

/**
 * A service part could not be initialized.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
