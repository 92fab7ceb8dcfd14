/*
 * Marshals a Pass as a ulong count followed by that many IDL chars, and lazily builds an alias
 * TypeCode naming an unbounded char sequence.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Pass is an IDL sequence of char.
 */
public final class PassHelper {

  private static TypeCode _type;

  public static char[] read(InputStream in) {
    // The count is read first and sizes the array; for example, a count of 4 reads four chars.
    char[] value = new char[in.read_ulong()];
    in.read_char_array(value, 0, value.length);
    return value;
  }

  public static void write(OutputStream out, char[] value) {
    out.write_ulong(value.length);
    out.write_char_array(value, 0, value.length);
  }

  public static synchronized TypeCode type() {
    if (_type == null) {
      ORB orb = ORB.init();
      _type = orb.create_alias_tc(id(), "Pass",
          orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_char)));
    }
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/CORBAsec/Pass:1.0";
  }
}
