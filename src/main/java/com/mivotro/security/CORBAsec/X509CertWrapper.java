/*
 * Pairs a certificate with a trust flag fixed when the wrapper is built. Both getters hand back
 * exactly what the constructor got, so the wrapper never checks the certificate or decides trust
 * itself.
 */
package com.mivotro.security.CORBAsec;

import java.security.cert.X509Certificate;

/**
 * X509Cert over a java.security certificate.
 */
public class X509CertWrapper implements X509Cert {

  private X509Certificate _cert;
  private boolean _trusted;

  public X509CertWrapper(X509Certificate cert, boolean trusted) {
    _cert = cert;
    _trusted = trusted;
  }

  public X509Certificate getCertificate() {
    return _cert;
  }

  public boolean isTrusted() {
    return _trusted;
  }
}
