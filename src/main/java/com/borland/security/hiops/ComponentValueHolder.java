/*
 * Holds a ComponentValue reference for out and inout parameters, delegating to
 * ComponentValueHelper, so _read and _write throw BAD_PARAM on streams other than CORBA 2.3 ones.
 */
package com.borland.security.hiops;

public final class ComponentValueHolder implements org.omg.CORBA.portable.Streamable
{
  public ComponentValue value = null;

  public ComponentValueHolder()
  {
  }

  public ComponentValueHolder( ComponentValue initialValue )
  {
    value = initialValue;
  }

  public void _read( org.omg.CORBA.portable.InputStream is )
  {
    value = ComponentValueHelper.read (is);
  }

  public void _write( org.omg.CORBA.portable.OutputStream os )
  {
    ComponentValueHelper.write( os, value );
  }

  public org.omg.CORBA.TypeCode _type()
  {
    return ComponentValueHelper.type();
  }
}
