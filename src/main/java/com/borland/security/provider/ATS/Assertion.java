package com.borland.security.provider.ATS;

/**
 * IDL struct ATS::Assertion { string name; sequence&lt;string&gt; values; }: one privilege
 * attribute with its values.
 */
public final class Assertion implements org.omg.CORBA.portable.IDLEntity
{
    public String name;

    public String[] values;

    public Assertion ()
    {
    }

    public Assertion (String _name, String[] _values)
    {
        name = _name;
        values = _values;
    }
}
