/*
 * Holds a PKident for CORBA out or inout parameters and for Any insertion by PKidentHelper.insert;
 * all marshalling goes through PKidentHelper, which defines the wire layout.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class PKidentHolder implements Streamable{

  public PKident value;

  public PKidentHolder(){}

  public PKidentHolder(PKident initial){
    this.value=initial;
  }

  public void _read(InputStream in){
    this.value=PKidentHelper.read(in);
  }

  public void _write(OutputStream out){
    PKidentHelper.write(out,this.value);
  }

  public TypeCode _type(){
    return PKidentHelper.type();
  }

}
