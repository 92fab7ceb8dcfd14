package com.mivotro.security.CORBAsec;

import org.omg.CORBA.portable.IDLEntity;

/**
 * IDL struct UPident: a user name, a password and the user's primary groups (may be null).
 */
public final class UPident implements IDLEntity {

  public char[] username;

  public char[] password;

  public String[] primaryGroups;

  public UPident() {
  }

  public UPident(char[] username, char[] password, String[] primaryGroups) {
    this.username = username;
    this.password = password;
    this.primaryGroups = primaryGroups;
  }
}
