package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;

/**
 * Compound mechanism of a CSIv2 mechanism list (CSIIOP CompoundSecMech): a transport, an
 * authentication and an attribute layer.
 */
public interface CompoundSecMechValue extends Mechanism {

    ComponentValue transport_mech();

    ASMechValue as_mech();

    SASMechValue sas_mech();
}
