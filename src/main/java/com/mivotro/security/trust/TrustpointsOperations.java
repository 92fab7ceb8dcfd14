/*
 * Declares operations that add certificates and CRLs from byte arrays, list certificates and
 * roots, and refresh.
 */
package com.mivotro.security.trust;

import com.mivotro.security.CORBAsec.X509Cert;

public interface TrustpointsOperations {
    public void addLocalTrustpoints(byte[][] certs);
    public void addLocalCRL(byte[][] crl);
    public X509Cert[] list();
    public X509Cert[] listRoots();
    public void refresh();
}
