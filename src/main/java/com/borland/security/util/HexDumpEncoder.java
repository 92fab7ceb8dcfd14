package com.borland.security.util;

import java.util.HexFormat;

/**
 * Prints bytes as space-separated hex pairs.
 */
public class HexDumpEncoder extends CharacterEncoder {

    public String encodeBuffer(byte[] buf) {
        return HexFormat.ofDelimiter(" ").formatHex(buf);
    }
}
