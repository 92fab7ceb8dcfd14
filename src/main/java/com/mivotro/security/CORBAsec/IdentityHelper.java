/*
 * Marshals the Identity struct in CDR: the IdentityType enum as a ulong, then identityData as a
 * length-prefixed octet sequence. It also builds the matching struct TypeCode once.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * IDL struct Identity { IdentityType type; sequence&lt;octet&gt; identityData; }.
 */
public final class IdentityHelper {

  private static TypeCode _type;

  public static Identity read(InputStream in) {
    Identity result = new Identity();
    result.type = IdentityTypeHelper.read(in);
    // The array is sized from the ulong length read off the wire; for example, a length of 3 reads
    // the next three octets.
    result.identityData = new byte[in.read_ulong()];
    in.read_octet_array(result.identityData, 0, result.identityData.length);
    return result;
  }

  public static void write(OutputStream out, Identity value) {
    IdentityTypeHelper.write(out, value.type);
    out.write_ulong(value.identityData.length);
    out.write_octet_array(value.identityData, 0, value.identityData.length);
  }

  public static synchronized TypeCode type() {
    if (_type == null) {
      ORB orb = ORB.init();
      // identityData is an unbounded octet sequence, hence the bound 0, and the type member reuses
      // IdentityTypeHelper's enum TypeCode.
      _type = orb.create_struct_tc(id(), "Identity", new StructMember[] {
          new StructMember("type", IdentityTypeHelper.type(), null),
          new StructMember("identityData",
              orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_octet)), null)});
    }
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/CORBAsec/Identity:1.0";
  }
}
