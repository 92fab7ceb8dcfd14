/*
 * Builds and parses RFC 2743 exported name tokens. The three constructors take a GssOid, a DER
 * mechanism OID or a whole token, and each keeps the DER OID bytes, their ObjectIdentifier and the
 * name. getEncoded rebuilds the token from the DER bytes and the name, so a token parsed here
 * encodes back to the same bytes.
 */
package com.borland.security.csiv2;

import com.borland.security.util.ObjectIdentifier;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The RFC 2743 exported name token: 04 01, the 2-byte length of the DER mechanism OID, the OID,
 * the 4-byte length of the name, the name.
 */
public class GSSNTExportedNameImpl implements GSSNTExportedName {

    private byte[] _mech;
    private ObjectIdentifier _mechOID;
    private byte[] _name;

    public GSSNTExportedNameImpl(GssOid mech, byte[] name) {
        try {
            _mech = mech.getEncoded();
        } catch (IOException e) {
            // The IOException from encoding the OID is rethrown unchecked, so this constructor
            // needs no throws clause.
            throw new IllegalArgumentException(e.getMessage());
        }
        _mechOID = mech.id();
        _name = name;
    }

    /**
     * A name of the mechanism given by its DER OID.
     */
    public GSSNTExportedNameImpl(byte[] mechanismOID, byte[] name) throws IOException {
        _mech = mechanismOID;
        _mechOID = toObjectIdentifier(mechanismOID);
        _name = name;
    }

    /**
     * Reads an exported name token.
     */
    public GSSNTExportedNameImpl(byte[] encoded) throws IOException {
        if (encoded.length < 4 || encoded[0] != 4 || encoded[1] != 1)
            throw new IOException("Not an exported name token");
        // Example: bytes 00 0B give a mechanism OID of 11 bytes at offsets 4 to 14.
        int mechLen = ((encoded[2] & 0xff) << 8) | (encoded[3] & 0xff);
        // The 8 covers the two header bytes, the 2-byte OID length and the 4-byte name length, so
        // after this check the name length field can be read.
        if (encoded.length < 8 + mechLen)
            throw new IOException("Exported name token too short");
        _mech = new byte[mechLen];
        System.arraycopy(encoded, 4, _mech, 0, mechLen);
        _mechOID = toObjectIdentifier(_mech);
        int p = 4 + mechLen;
        // The top byte is widened to long before shifting, so a length with its high bit set stays
        // positive and fails the next check.
        long nameLen = ((long) (encoded[p] & 0xff) << 24) | ((encoded[p + 1] & 0xff) << 16)
            | ((encoded[p + 2] & 0xff) << 8) | (encoded[p + 3] & 0xff);
        // The name must fill the token exactly. With an 11-byte OID, p is 15 and a 5-byte name
        // needs a 24-byte token; any trailing or missing bytes are rejected.
        if (nameLen != encoded.length - p - 4)
            throw new IOException("Bad name length in exported name token");
        _name = new byte[(int) nameLen];
        System.arraycopy(encoded, p + 4, _name, 0, _name.length);
    }

    private static ObjectIdentifier toObjectIdentifier(byte[] der) throws IOException {
        try {
            // Oid parses the DER and prints dotted arcs. An arc too large for an int fails
            // parseInt and, like bad DER, is reported as IOException.
            String[] parts = new Oid(der).toString().split("\\.");
            int[] arcs = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                arcs[i] = Integer.parseInt(parts[i]);
            return new ObjectIdentifier(arcs);
        } catch (GSSException e) {
            throw new IOException("Bad mechanism OID in exported name token");
        } catch (NumberFormatException e) {
            throw new IOException("Bad mechanism OID in exported name token");
        }
    }

    /**
     * The mechanism OID.
     */
    public ObjectIdentifier getMechOID() {
        return _mechOID;
    }

    /**
     * The DER encoding of the mechanism OID.
     */
    public byte[] getMechanismOID() {
        return _mech;
    }

    public byte[] getName() {
        return _name;
    }

    public byte[] getEncoded() {
        byte[] out = new byte[8 + _mech.length + _name.length];
        out[0] = 4;
        out[1] = 1;
        out[2] = (byte) (_mech.length >> 8);
        out[3] = (byte) _mech.length;
        System.arraycopy(_mech, 0, out, 4, _mech.length);
        int p = 4 + _mech.length;
        for (int i = 0; i < 4; i++)
            out[p + i] = (byte) (_name.length >> (24 - 8 * i));
        System.arraycopy(_name, 0, out, p + 4, _name.length);
        return out;
    }
}
