package com.mivotro.security.CORBAsec;

import java.security.cert.X509Certificate;

/**
 * An X.509 certificate as the trust point and SSL APIs hand it out.
 */
public interface X509Cert {

  /** The certificate itself. */
  X509Certificate getCertificate();

  /** True if the certificate is a trust point. */
  boolean isTrusted();
}
