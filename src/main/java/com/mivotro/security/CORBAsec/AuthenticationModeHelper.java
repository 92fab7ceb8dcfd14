/*
 * Marshals the AuthenticationMode IDL alias, which travels as a plain short, and builds its alias
 * type code lazily on the first request.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class AuthenticationModeHelper {

  private static ORB _orb() {
    return ORB.init();
  }

  public static short read(InputStream in) {
    return in.read_short();
  }

  public static void write(OutputStream out, short value) {
    out.write_short(value);
  }

  public static void insert(Any any, short value) {
    // The type is set before the value so the Any reports the AuthenticationMode alias rather than
    // a bare short.
    any.type(type());
    any.insert_short(value);
  }

  public static short extract(Any any) {
    return any.extract_short();
  }

  private static TypeCode _type;
  private static boolean _initializing;

  public static TypeCode type() {

    // Double-checked creation under the TypeCode class lock; later calls return the cached alias
    // without locking.
    if( _type == null) {
      synchronized ( TypeCode.class ) {
        if ( _type == null) {
          TypeCode content_type = _orb().get_primitive_tc( TCKind.tk_short);

          _type = _orb().create_alias_tc(id(),"AuthenticationMode",
                                         content_type);
        }
      }
    }
    return _type;
  }

  public static String id(){
    return "IDL:mivotro.com/CORBAsec/AuthenticationMode:1.0";
  }

}
