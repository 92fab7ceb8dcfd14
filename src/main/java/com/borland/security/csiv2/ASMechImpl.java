/*
 * Adds the client authentication mechanism and the target name, both stored as the given byte
 * arrays, to the association options kept by MechanismImpl.
 */
package com.borland.security.csiv2;

/**
 * Authentication layer mechanism of a target.
 */
public class ASMechImpl extends MechanismImpl implements ASMechValue {

    private byte[] _mech;
    private byte[] _targetName;

    public ASMechImpl(short supports, short requires, byte[] mech, byte[] targetName) {
        super(supports, requires);
        _mech = mech;
        _targetName = targetName;
    }

    public byte[] client_authentication_mech() {
        return _mech;
    }

    public byte[] target_name() {
        return _targetName;
    }

    /** A copy whose association options can be changed alone. */
    public Object clone() {
        try {
            // The clone is shallow: both byte arrays are shared with the original, so only the
            // option fields held in MechanismImpl can differ.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Raised only if the class is not Cloneable; the checked exception is turned into an
            // error.
            throw new InternalError(e.toString());
        }
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:borland.com/csiv2/ASMechValue:1.0" };
    }
}
