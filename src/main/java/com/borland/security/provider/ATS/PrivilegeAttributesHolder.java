/*
 * Wraps one PrivilegeAttributes in a Streamable so it can be placed in an Any. _read replaces
 * value with a freshly read struct and _write sends the current value, both through
 * PrivilegeAttributesHelper, so value must be set before writing.
 */
package com.borland.security.provider.ATS;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Holder for PrivilegeAttributes; marshalling is left to PrivilegeAttributesHelper.
 */
public final class PrivilegeAttributesHolder implements Streamable
{
    public PrivilegeAttributes value;

    public PrivilegeAttributesHolder ()
    {
    }

    public PrivilegeAttributesHolder (PrivilegeAttributes initial)
    {
        value = initial;
    }

    public void _read (InputStream in)
    {
        value = PrivilegeAttributesHelper.read(in);
    }

    public void _write (OutputStream out)
    {
        PrivilegeAttributesHelper.write(out, value);
    }

    public TypeCode _type ()
    {
        return PrivilegeAttributesHelper.type();
    }
}
