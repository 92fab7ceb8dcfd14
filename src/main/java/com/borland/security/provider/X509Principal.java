package com.borland.security.provider;

import com.borland.security.provider.authn.VisiPrincipal;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * The subject of a certificate chain.
 */
public class X509Principal implements VisiPrincipal, Serializable {

    private X509Certificate[] _chain;

    public X509Principal(X509Certificate[] chain) {
        _chain = chain;
    }

    /**
     * The chain, the subject's own certificate first.
     */
    public X509Certificate[] chain() {
        return _chain;
    }

    /**
     * The subject DN of the first certificate.
     */
    public String getName() {
        return _chain[0].getSubjectX500Principal().getName();
    }

    public Map getAsMap() {
        return DNPrincipal.parseDN(getName());
    }

    public boolean equals(Object o) {
        return o instanceof X509Principal && _chain[0].equals(((X509Principal) o)._chain[0]);
    }

    public int hashCode() {
        return _chain[0].hashCode();
    }

    public String toString() {
        return getName();
    }
}
