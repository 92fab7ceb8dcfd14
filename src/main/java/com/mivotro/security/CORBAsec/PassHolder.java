/*
 * Holds a char array as a CORBA out or inout parameter, delegating reading, writing and the type
 * code to PassHelper; _read replaces the held reference with what PassHelper returns.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class PassHolder implements Streamable{

  public char[] value;

  public PassHolder(){}

  public PassHolder(char[] initial){
    this.value=initial;
  }

  public void _read(InputStream in){
    this.value=PassHelper.read(in);
  }

  public void _write(OutputStream out){
    PassHelper.write(out,this.value);
  }

  public TypeCode _type(){
    return PassHelper.type();
  }

}
