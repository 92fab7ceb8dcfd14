package com.borland.security.util;

import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * An ASN.1 object identifier, kept as its arcs.
 */
public class ObjectIdentifier {

    private final int[] _arcs;

    public ObjectIdentifier(int[] arcs) {
        _arcs = arcs.clone();
    }

    /**
     * The DER encoding (tag, length and contents) of the dotted OID.
     */
    public static byte[] oidtobytes(String oid) throws IOException {
        try {
            return new Oid(oid).getDER();
        } catch (GSSException e) {
            throw new IOException("bad OID " + oid);
        }
    }

    /**
     * The DER encoding of this OID.
     */
    public byte[] getEncoded() throws IOException {
        return oidtobytes(toString());
    }

    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && Arrays.equals(_arcs, ((ObjectIdentifier) o)._arcs);
    }

    public int hashCode() {
        return Arrays.hashCode(_arcs);
    }

    /**
     * The dotted form, e.g. 2.23.130.1.1.1.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _arcs.length; i++)
            sb.append(i == 0 ? "" : ".").append(_arcs[i]);
        return sb.toString();
    }
}
