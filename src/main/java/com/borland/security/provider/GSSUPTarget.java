package com.borland.security.provider;

import com.borland.security.csiv2.GssOid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A GSSUP realm; its exported name holds "@realm".
 */
public class GSSUPTarget extends TargetBase {

    private String _realm;

    public GSSUPTarget(String realm) {
        super(gssupOID(), ('@' + realm).getBytes(StandardCharsets.UTF_8));
        _realm = realm;
    }

    /**
     * From the name part of a GSSUP exported name, "@realm" (or the bare realm).
     */
    public GSSUPTarget(byte[] name) {
        this(realm(new String(name, StandardCharsets.UTF_8)));
    }

    private static String realm(String name) {
        return name.startsWith("@") ? name.substring(1) : name;
    }

    private static byte[] gssupOID() {
        try {
            return GssOid.GSSUP.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The realm name.
     */
    public String getName() {
        return _realm;
    }
}
