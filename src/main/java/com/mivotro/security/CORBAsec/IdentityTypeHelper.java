/*
 * Marshals IdentityType as a CDR ulong holding its ordinal, and supplies the enum TypeCode, whose
 * member order matches the constants 0 and 1.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class IdentityTypeHelper {

  private static TypeCode _type;

  /**
   * An unknown ordinal on the wire surfaces as BAD_PARAM from from_int.
   */
  public static IdentityType read(InputStream in) {
    return IdentityType.from_int(in.read_ulong());
  }

  public static void write(OutputStream out, IdentityType value) {
    out.write_ulong(value.value());
  }

  public static synchronized TypeCode type() {
    if (_type == null)
      _type = ORB.init().create_enum_tc(id(), "IdentityType",
          new String[] {"PublicKey", "UserPassword"});
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/CORBAsec/IdentityType:1.0";
  }
}
