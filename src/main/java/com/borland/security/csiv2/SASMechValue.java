package com.borland.security.csiv2;

import org.omg.CSIIOP.ServiceConfiguration;

/**
 * Security attribute layer mechanism (CSIIOP SAS_ContextSec).
 */
public interface SASMechValue extends Mechanism {

    ServiceConfiguration[] privilege_authorities();

    /** The encoded OIDs of the naming mechanisms of asserted identities. */
    byte[][] supported_naming_mechanisms();

    /** The bit mask of the identity token types supported. */
    int supported_identity_types();
}
