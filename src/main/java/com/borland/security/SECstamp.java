package com.borland.security;

/**
 *  This is the version stamp.
 */
public class SECstamp {
    private static final String _evalStampString = "";

    /**
     *  Get the version stamp string.
     */
    public static String getStampString() {
        return _evalStampString;
    }
}
