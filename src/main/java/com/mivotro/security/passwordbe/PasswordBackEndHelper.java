/*
 * Converts between plain CORBA object references and PasswordBackEnd. narrow checks the repository
 * id and wraps a remote reference's delegate in a _PasswordBackEndStub, while read and write move
 * references through CDR streams. type builds the interface TypeCode lazily and keeps it.
 */
package com.mivotro.security.passwordbe;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper for the IDL interface PasswordBackEnd.
 */
public final class PasswordBackEndHelper {

  private static TypeCode _type;

  /** The reference as a PasswordBackEnd; BAD_PARAM if it is not one. */
  public static PasswordBackEnd narrow(org.omg.CORBA.Object obj) {
    if (obj == null)
      return null;
    // A local servant or an existing stub already has the type, so it is returned without any
    // check.
    if (obj instanceof PasswordBackEnd)
      return (PasswordBackEnd) obj;
    // _is_a may ask the target object itself when the reference is not typed locally.
    if (!obj._is_a(id()))
      throw new BAD_PARAM("Not a " + id());
    Delegate delegate = ((ObjectImpl) obj)._get_delegate();
    // The new stub shares the original reference's delegate, so calls through it reach the same
    // target.
    _PasswordBackEndStub stub = new _PasswordBackEndStub();
    stub._set_delegate(delegate);
    return stub;
  }

  public static PasswordBackEnd read(InputStream in) {
    return narrow(in.read_Object(_PasswordBackEndStub.class));
  }

  public static void write(OutputStream out, PasswordBackEnd value) {
    out.write_Object(value);
  }

  public static synchronized TypeCode type() {
    // The TypeCode is built once, under the class lock. ORB.init() with no arguments gives the
    // singleton ORB, which is enough to create type codes.
    if (_type == null)
      _type = ORB.init().create_interface_tc(id(), "PasswordBackEnd");
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/passwordbe/PasswordBackEnd:1.0";
  }
}
