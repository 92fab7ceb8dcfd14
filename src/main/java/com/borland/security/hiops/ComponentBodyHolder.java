/*
 * Streamable wrapper that carries a ComponentBody for out and inout parameters and Any insertion,
 * delegating encoding, decoding and TypeCode to ComponentBodyHelper.
 */
package com.borland.security.hiops;

public final class ComponentBodyHolder implements org.omg.CORBA.portable.Streamable
{
    public com.borland.security.hiops.ComponentBody value = null;

    public ComponentBodyHolder ()
    {
    }

    public ComponentBodyHolder (com.borland.security.hiops.ComponentBody initialValue)
    {
        value = initialValue;
    }

    public void _read (org.omg.CORBA.portable.InputStream i)
    {
        // Replaces value with a newly built object instead of filling the existing one in place.
        value = com.borland.security.hiops.ComponentBodyHelper.read (i);
    }

    public void _write (org.omg.CORBA.portable.OutputStream o)
    {
        com.borland.security.hiops.ComponentBodyHelper.write (o, value);
    }

    public org.omg.CORBA.TypeCode _type ()
    {
        return com.borland.security.hiops.ComponentBodyHelper.type ();
    }

}
