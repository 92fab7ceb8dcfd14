package com.borland.security.csiv2;

/**
 * Client QoP settings: the transport (0 none, 1 SSL) and whether the target must prove its
 * identity.
 */
public abstract class ClientQoPConfig {

    public short transport;
    public boolean trustInTarget;
}
