/*
 * Concrete ClientQoPConfig that takes its transport and trust-in-target values from the
 * constructor.
 */
package com.borland.security.csiv2;

public class ClientQoPConfigImpl extends ClientQoPConfig {

    public ClientQoPConfigImpl(short transport, boolean trustInTarget) {
        this.transport = transport;
        this.trustInTarget = trustInTarget;
    }
}
