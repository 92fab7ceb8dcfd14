package com.borland.security.csiv2;

/**
 * Authentication layer mechanism (CSIIOP AS_ContextSec).
 */
public interface ASMechValue extends Mechanism {

    /** The encoded OID of the client authentication mechanism; empty when there is none. */
    byte[] client_authentication_mech();

    /** The GSS exported name of the target (realm); empty when there is none. */
    byte[] target_name();
}
