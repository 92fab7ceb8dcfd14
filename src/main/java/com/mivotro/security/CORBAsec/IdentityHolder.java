/*
 * Wraps an Identity so it can be passed as an out or inout argument, delegating marshalling and
 * its TypeCode to IdentityHelper.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Holder for Identity in out and inout parameters.
 */
public final class IdentityHolder implements Streamable {

  public Identity value;

  public IdentityHolder() {
  }

  public IdentityHolder(Identity initial) {
    this.value = initial;
  }

  /**
   * Replaces value with a freshly read Identity and leaves the previous object unchanged.
   */
  public void _read(InputStream in) {
    this.value = IdentityHelper.read(in);
  }

  public void _write(OutputStream out) {
    IdentityHelper.write(out, this.value);
  }

  public TypeCode _type() {
    return IdentityHelper.type();
  }
}
