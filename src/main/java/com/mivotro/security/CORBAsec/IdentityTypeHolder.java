/*
 * Carries an IdentityType value as a CORBA out or inout parameter; _read, _write and _type
 * delegate to IdentityTypeHelper, and the no-argument constructor leaves the value null.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class IdentityTypeHolder implements Streamable{

  public IdentityType value;

  public IdentityTypeHolder(){}

  public IdentityTypeHolder(IdentityType initial){
    this.value=initial;
  }

  public void _read(InputStream in){
    this.value=IdentityTypeHelper.read(in);
  }

  public void _write(OutputStream out){
    IdentityTypeHelper.write(out,this.value);
  }

  public TypeCode _type(){
    return IdentityTypeHelper.type();
  }

}
