package com.mivotro.security.CORBAsec;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.orb.ORBSingleton;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;

/**
 * Converts between a UPident and the UserPassword Identity that carries it as a CDR
 * encapsulation in identityData.
 */
public final class UPUtil {

  /**
   * The UserPassword Identity for up; orb makes the stream (the ORB singleton when null).
   */
  public static Identity convert(UPident up, ORB orb) {
    OutputStream out = host(orb).create_cdr_output_stream();
    out.write_boolean(false); // byte order flag
    UPidentHelper.write(out, up);
    return new Identity(IdentityType.UserPassword, out.toByteArray());
  }

  /**
   * The UPident an Identity carries; BAD_PARAM if it is not a UserPassword identity.
   */
  public static UPident convert(Identity identity) {
    if (identity.type != IdentityType.UserPassword)
      throw new BAD_PARAM("Identity is not of type UserPassword");
    InputStream in = host(null).create_cdr_input_stream(identity.identityData);
    in.byteOrder(in.read_boolean());
    return UPidentHelper.read(in);
  }

  private static ORBSingleton _own;

  /** The host ORB given, else the host singleton, else one made here once. */
  private static synchronized ORBSingleton host(ORB orb) {
    if (orb == null)
      orb = ORB.init();
    if (orb instanceof ORBSingleton)
      return (ORBSingleton) orb;
    if (_own == null)
      _own = new ORBSingleton();
    return _own;
  }
}
