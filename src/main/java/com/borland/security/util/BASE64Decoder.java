package com.borland.security.util;

import java.util.Base64;

/**
 * Reads Base64, ignoring line breaks.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
