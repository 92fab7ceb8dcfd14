package com.borland.security.util;

import java.util.ArrayList;

/**
 * Classifies JSSE cipher suite names: key exchange, encryption and MAC. AEAD suites (GCM, CCM,
 * POLY1305 and the TLS 1.3 suites) count as encryption with a MAC; signalling suites (_SCSV) are
 * ignored.
 */
public class CipherUtil {

    private boolean _mac, _nullMac, _enc, _nullEnc, _anon, _nonAnon;
    private ArrayList _nonAnonCiphers = new ArrayList();

    public CipherUtil(String[] ciphers) {
        for (int i = 0; ciphers != null && i < ciphers.length; i++) {
            String c = ciphers[i];
            if (c.endsWith("_SCSV"))
                continue;
            if (c.endsWith("_NULL"))
                _nullMac = true;
            else
                _mac = true;
            if (c.indexOf("_WITH_NULL_") != -1)
                _nullEnc = true;
            else
                _enc = true;
            if (c.indexOf("_anon_") != -1) {
                _anon = true;
            } else {
                _nonAnon = true;
                _nonAnonCiphers.add(c);
            }
        }
    }

    public boolean hasMAC() { return _mac; }
    public boolean hasNullMAC() { return _nullMac; }
    public boolean hasEncryption() { return _enc; }
    public boolean hasNullEncryption() { return _nullEnc; }
    public boolean hasAnonCipher() { return _anon; }
    public boolean hasNonAnonCipher() { return _nonAnon; }

    /** The suites with authenticated key exchange, or null if there are none. */
    public String[] getNonAnonCiphers() {
        return _nonAnon ? (String[]) _nonAnonCiphers.toArray(new String[0]) : null;
    }
}
