/*
 * Marshals the PKident struct: a certificate chain written through SSL_CertHelper, followed by the
 * private key as a length-prefixed octet sequence. read and write mirror each other field by
 * field, extract takes a holder path for the ORB's own Any type and a stream path otherwise, and
 * type() builds the struct type code once and caches it.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SSLIOP.SSL_CertHelper;

public final class PKidentHelper {
  private static ORB _orb() {
    return ORB.init();
  }

  public static PKident read(InputStream in) {
    PKident read_result = new PKident();

    read_result.certChain=SSL_CertHelper.read(in);
    int tmpOutLen = in.read_long();
    read_result.privateKey = readOctets(in, tmpOutLen);
    return read_result;
  }

  // reads len octets, growing the buffer only as the data actually arrives
  private static byte[] readOctets(InputStream in, int len) {
    if (len < 0)
      throw new MARSHAL("invalid sequence length: " + len);
    // The buffer starts at no more than 8192 bytes and doubles, jumping to exactly len once
    // doubling would pass it, so the result is always len long; for len 20000 the sizes go 8192,
    // 16384, 20000, and len 0 returns an empty array without reading.
    byte[] buf = new byte[Math.min(len, 8192)];
    int off = 0;
    while (off < len) {
      if (off == buf.length) {
        int newLen = buf.length > len / 2 ? len : buf.length * 2;
        byte[] grown = new byte[newLen];
        System.arraycopy(buf, 0, grown, 0, off);
        buf = grown;
      }
      int n = buf.length - off;
      in.read_octet_array(buf, off, n);
      off += n;
    }
    return buf;
  }

  public static void write(OutputStream out, PKident s) {
    SSL_CertHelper.write(out, s.certChain);
    // The length goes out as a CORBA long ahead of the octets, matching what read consumes before
    // calling readOctets.
    out.write_long(s.privateKey.length);
    out.write_octet_array(s.privateKey,0,s.privateKey.length);
  }

  public static void insert(Any any, PKident s) {
    any.insert_Streamable(new PKidentHolder(s));
  }

  public static PKident extract(Any any) {
    PKident x;
    if(any instanceof com.mivotro.vbroker.CORBA.Any) {
      PKidentHolder h = new PKidentHolder();
      ((com.mivotro.vbroker.CORBA.Any)any).extract_Streamable( h);
      x = h.value;
    }
    else
      x =  read(any.create_input_stream());
    return x;
  }

  private static boolean _inited = false;
  private static boolean _initing = false;
  private static TypeCode _type;
  private static boolean _initializing;
  public static TypeCode type() {
    if( _type == null) {
      synchronized ( TypeCode.class ) {
        if ( _type == null) {
          // a nested request while building the struct gets a recursive type code
          if ( _initializing)
            return _orb().create_recursive_tc(id());
          // The flag stays set while both member type codes and the struct are built, so any
          // re-entry during that time takes the recursive branch.
          _initializing = true;
          StructMember[] _members0 = new StructMember[2];
          _members0[0] = new StructMember(
            "certChain",
            SSL_CertHelper.type(),
            null);
          _members0[1] = new StructMember(
            "privateKey",
            _orb().create_sequence_tc(0,_orb().get_primitive_tc(TCKind.tk_octet)),
            null);
          _type =
              _orb().create_struct_tc(
                id(),
                "PKident",
                _members0);
          _initializing = false;
        }
      }
    }
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/CORBAsec/PKident:1.0";
  }

}
