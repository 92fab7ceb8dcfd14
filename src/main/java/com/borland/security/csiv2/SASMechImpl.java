/*
 * Holds a target's security attribute layer settings: the two association masks kept by
 * MechanismImpl, plus the privilege authorities, the encoded naming mechanism OIDs and the
 * identity type mask, each returned as given.
 */
package com.borland.security.csiv2;

import org.omg.CSIIOP.ServiceConfiguration;

/**
 * Security attribute layer mechanism of a target.
 */
public class SASMechImpl extends MechanismImpl implements SASMechValue {

    private ServiceConfiguration[] _authorities;
    private byte[][] _namingMechs;
    private int _identityTypes;

    public SASMechImpl(short supports, short requires, ServiceConfiguration[] authorities,
                       byte[][] namingMechs, int identityTypes) {
        super(supports, requires);
        // The arrays are stored as passed, not copied, so the caller and every getter share the
        // same arrays.
        _authorities = authorities;
        _namingMechs = namingMechs;
        _identityTypes = identityTypes;
    }

    public ServiceConfiguration[] privilege_authorities() {
        return _authorities;
    }

    public byte[][] supported_naming_mechanisms() {
        return _namingMechs;
    }

    public int supported_identity_types() {
        return _identityTypes;
    }

    /** A copy whose association options can be changed alone. */
    public Object clone() {
        try {
            // Object.clone makes a shallow copy: the association shorts are copied, but the
            // authority and naming arrays stay shared with the original. The catch cannot fire,
            // because MechanismImpl implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:borland.com/csiv2/SASMechValue:1.0" };
    }
}
