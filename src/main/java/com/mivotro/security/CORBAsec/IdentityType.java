/*
 * Represents the IDL enum IdentityType as two shared instances, PublicKey (0) and UserPassword
 * (1), so instances compare by identity and map to and from their wire integers.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

/**
 * IDL enum IdentityType: the kind of identity an Identity carries.
 */
public final class IdentityType implements IDLEntity {

  public static final int _PublicKey = 0;
  public static final IdentityType PublicKey = new IdentityType(_PublicKey);
  public static final int _UserPassword = 1;
  public static final IdentityType UserPassword = new IdentityType(_UserPassword);

  private final int _value;

  private IdentityType(int value) {
    _value = value;
  }

  public int value() {
    return _value;
  }

  /**
   * Returns the shared instance, so == comparisons hold; any other integer raises BAD_PARAM.
   */
  public static IdentityType from_int(int value) {
    switch (value) {
      case _PublicKey: return PublicKey;
      case _UserPassword: return UserPassword;
      default: throw new BAD_PARAM("IdentityType " + value);
    }
  }

  public String toString() {
    return _value == _PublicKey ? "PublicKey" : "UserPassword";
  }
}
