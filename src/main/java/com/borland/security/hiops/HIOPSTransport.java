package com.borland.security.hiops;

/**
 * Marks the classes of the HIOPS (IIOP over HTTPS) transport.
 */
public interface HIOPSTransport {
}
