package com.borland.security.spi;

/**
 * No usable credential was found.
 */
public class NoCredentialsException extends Exception {

    public NoCredentialsException(String message) {
        super(message);
    }
}
