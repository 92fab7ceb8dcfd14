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

    public void putOctetString(byte[] octets) throws IOException {
        write(0x04);
        int len = octets.length;
        if (len < 0x80) {
            write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                write(len >>> (8 * i));
        }
        write(octets);
    }
}
