package com.borland.security.provider;

import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.spi.Target;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A target named in the form of some GSS mechanism. Equal to a target of the same mechanism and
 * name, and to a String holding its name, so maps keyed by target name find it.
 */
public class TargetBase implements Target {

    private byte[] _mech;
    private byte[] _name;

    /**
     * @param mechOID the DER encoding of the mechanism OID
     * @param name the name in the mechanism's form
     */
    public TargetBase(byte[] mechOID, byte[] name) {
        _mech = mechOID;
        _name = name;
    }

    public String getName() {
        return new String(_name, StandardCharsets.UTF_8);
    }

    /**
     * The target as an RFC 2743 exported name.
     */
    public byte[] getEncoded() {
        try {
            return new GSSNTExportedNameImpl(_mech, _name).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public boolean equals(Object o) {
        if (o instanceof String)
            return getName().equals(o);
        return o instanceof TargetBase && Arrays.equals(_mech, ((TargetBase) o)._mech)
            && Arrays.equals(_name, ((TargetBase) o)._name);
    }

    public int hashCode() {
        return getName().hashCode();
    }

    public String toString() {
        return getName();
    }
}
