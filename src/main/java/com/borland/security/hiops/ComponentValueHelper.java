/*
 * Marshals ComponentValue, an abstract CORBA valuetype, through CORBA 2.3 streams under the
 * repository id from id(). insert and extract carry it inside an Any tagged with the TypeCode from
 * type(). That TypeCode is created on first use and cached. ComponentValueHolder routes its stream
 * and TypeCode calls through these methods.
 */
package com.borland.security.hiops;

public final class ComponentValueHelper
{
    /**
     * Lazily created abstract valuetype TypeCode, shared after the first type() call.
     */
    private static org.omg.CORBA.TypeCode _type = null;

    /**
     * Marks an in-progress build so a re-entrant type() call yields a recursive reference instead
     * of looping.
     */
    private static boolean _initializing = false;

    private static org.omg.CORBA.ORB _orb()
    {
        // The singleton ORB from the no-argument init() serves only as the TypeCode factory.
        return org.omg.CORBA.ORB.init();
    }

    public static com.borland.security.hiops.ComponentValue read (org.omg.CORBA.portable.InputStream istream)
    {
        // Valuetype decoding needs read_value from the CORBA 2.3 stream subclass; other streams
        // are rejected with BAD_PARAM.
        if (!(istream instanceof org.omg.CORBA_2_3.portable.InputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        // The stream resolves the concrete class from the encoded data; a result that is not a
        // ComponentValue makes this cast throw ClassCastException.
        return (com.borland.security.hiops.ComponentValue)((org.omg.CORBA_2_3.portable.InputStream)istream).read_value(id());
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, com.borland.security.hiops.ComponentValue value)
    {
        if (!(ostream instanceof org.omg.CORBA_2_3.portable.OutputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        ((org.omg.CORBA_2_3.portable.OutputStream)ostream).write_value(value, id());
    }

    public static void insert(org.omg.CORBA.Any a, com.borland.security.hiops.ComponentValue that)
    {
        a.insert_Value(that, type());
    }

    public static com.borland.security.hiops.ComponentValue extract(org.omg.CORBA.Any a)
    {
        // Structural equivalence is compared, so a matching TypeCode from another source passes,
        // while any other type raises BAD_TYPECODE.
        if (!a.type().equivalent(type()))
        {
            throw new org.omg.CORBA.BAD_TYPECODE();
        }

        java.io.Serializable value = a.extract_Value();
        // The payload's Java class is checked again, since an equivalent TypeCode does not
        // guarantee it; failure raises BAD_PARAM.
        if ( value instanceof ComponentValue )
          return (ComponentValue)value;
        else
          throw new org.omg.CORBA.BAD_PARAM("error extracting com.borland.security.hiops.ComponentValue from any");
    }

    public static org.omg.CORBA.TypeCode type()
    {
        if (_type == null)
        {
            synchronized (org.omg.CORBA.TypeCode.class)
            {
                if (_type == null)
                {
                    // re-entered while building: hand out a recursive reference
                    if (_initializing)
                        return _orb().create_recursive_tc(id());
                    _initializing = true;
                    org.omg.CORBA.ValueMember[] _members0 = new org.omg.CORBA.ValueMember [0];
                    // Abstract, no concrete base and no state members.
                    _type = _orb().create_value_tc (id(), "ComponentValue", org.omg.CORBA.VM_ABSTRACT.value, null, _members0);
                    _initializing = false;
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:mivotro.com/hiops/ComponentValue:1.0";
    }

}
