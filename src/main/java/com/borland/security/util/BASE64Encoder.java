/*
 * Encodes bytes as Base64 in 76-character CRLF-separated lines using the JDK MIME encoder.
 */
package com.borland.security.util;

import java.util.Base64;

/**
 * Base64 in MIME lines.
 */
public class BASE64Encoder extends CharacterEncoder {

    public String encodeBuffer(byte[] buf) {
        return Base64.getMimeEncoder().encodeToString(buf);
    }
}
