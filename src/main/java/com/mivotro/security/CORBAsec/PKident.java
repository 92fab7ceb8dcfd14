package com.mivotro.security.CORBAsec;

import org.omg.CORBA.portable.IDLEntity;

/**
 * IDL struct PKident: a certificate chain and its private key.
 */
public final class PKident implements IDLEntity {

  public byte[][] certChain;

  public byte[] privateKey;

  public PKident() {
  }

  public PKident(byte[][] certChain, byte[] privateKey) {
    this.certChain = certChain;
    this.privateKey = privateKey;
  }
}
