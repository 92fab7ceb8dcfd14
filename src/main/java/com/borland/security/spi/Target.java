package com.borland.security.spi;

/**
 * What an authentication is made to, e.g. a GSSUP realm.
 */
public interface Target {

    /**
     * The name of the target, e.g. the realm name.
     */
    String getName();
}
