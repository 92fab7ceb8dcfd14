package com.borland.security.csiv2;

/**
 * The SSL transport's client engine and listeners.
 */
public interface SSLTransport {
}
