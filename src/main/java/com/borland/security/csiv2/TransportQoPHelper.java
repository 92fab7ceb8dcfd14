package com.borland.security.csiv2;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * TransportQoP is an IDL alias of short.
 */
public final class TransportQoPHelper {

  private static TypeCode _type;

  public static synchronized TypeCode type() {
    if (_type == null)
      _type = ORB.init().create_alias_tc(id(), "TransportQoP",
          ORB.init().get_primitive_tc(TCKind.tk_short));
    return _type;
  }

  public static String id() {
    return "IDL:borland.com/csiv2/TransportQoP:1.0";
  }
}
