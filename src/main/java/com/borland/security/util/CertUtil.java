package com.borland.security.util;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Certificate conversions.
 */
public class CertUtil {

    /** The chain as X.509 certificates; null for null. */
    public static X509Certificate[] convert(Certificate[] chain) {
        if (chain == null)
            return null;
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certs[i] = (X509Certificate) chain[i];
        return certs;
    }
}
