package com.borland.security.csiv2;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper for the IDL interface AccessPolicyManager.
 */
public final class AccessPolicyManagerHelper {

  private static TypeCode _type;

  /** A reference read from the stream, as an _AccessPolicyManagerStub; null for a nil one. */
  public static AccessPolicyManager read(InputStream in) {
    return (AccessPolicyManager) in.read_Object(_AccessPolicyManagerStub.class);
  }

  public static void write(OutputStream out, AccessPolicyManager value) {
    out.write_Object(value);
  }

  public static synchronized TypeCode type() {
    if (_type == null)
      _type = ORB.init().create_interface_tc(id(), "AccessPolicyManager");
    return _type;
  }

  public static String id() {
    return "IDL:borland.com/csiv2/AccessPolicyManager:1.0";
  }
}
