package com.borland.security.util;

/**
 * Turns bytes into printable text.
 */
public abstract class CharacterEncoder {

    public abstract String encodeBuffer(byte[] buf);
}
