/*
 * Declares SSL operations on the current context. Queries keyed by an object reference return the
 * negotiated cipher, the peer certificate chain, the peer address and whether the peer is trusted.
 * Setters cover the identity, PRNG seed and cipher suites, and a getter gives access to the
 * trustpoints.
 */
package com.mivotro.security.ssl;

import com.mivotro.security.CORBAsec.X509Cert;
import com.mivotro.security.trust.Trustpoints;

public interface CurrentOperations
  extends org.omg.CORBA.CurrentOperations
{
    public int getNegotiatedCipher(org.omg.CORBA.Object obj);
    public X509Cert[] getPeerCertificateChain(org.omg.CORBA.Object obj); 
    public String getPeerAddress(org.omg.CORBA.Object obj); 
    public boolean isPeerTrusted(org.omg.CORBA.Object obj); 
    public void setPKprincipal(byte[][] allCerts, byte[] privKey, String password);
    public void setP12Identity(byte[] id, String password);
    public Trustpoints getTrustpointsObject();
    public void setPRNGSeed(byte [] seed);
    public void setCipherSuiteList(CipherSuiteInfo[] list);
    public CipherSuiteInfo[] getCipherSuiteList();
    public CipherSuiteInfo[] listAvailableCipherSuites();
}
