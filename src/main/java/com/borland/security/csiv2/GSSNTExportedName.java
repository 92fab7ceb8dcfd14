package com.borland.security.csiv2;

/**
 * A GSS exported name (RFC 2743, 3.2): a mechanism OID and a name in that mechanism's form.
 */
public interface GSSNTExportedName {

    /**
     * The name part.
     */
    byte[] getName();

    /**
     * The whole exported name token.
     */
    byte[] getEncoded();
}
