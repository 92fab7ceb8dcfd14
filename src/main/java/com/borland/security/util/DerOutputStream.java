package com.borland.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes DER values one after another.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(oid.getEncoded());
    }
}
