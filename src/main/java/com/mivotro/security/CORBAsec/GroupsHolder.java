/*
 * Holds a String array for use as a CORBA out or inout parameter, delegating marshalling and its
 * type code to GroupsHelper; _read replaces the held array reference.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class GroupsHolder implements Streamable{

  public String[] value;

  public GroupsHolder(){}

  public GroupsHolder(String[] initial){
    this.value=initial;
  }

  public void _read(InputStream in){
    this.value=GroupsHelper.read(in);
  }

  public void _write(OutputStream out){
    GroupsHelper.write(out,this.value);
  }

  public TypeCode _type(){
    return GroupsHelper.type();
  }

}
