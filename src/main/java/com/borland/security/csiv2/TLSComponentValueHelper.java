/*
 * Marshals TLSComponentValue as an abstract CORBA valuetype. read and write delegate to the
 * valuetype codec of a CORBA 2.3 stream, keyed by the repository id from id(). insert and extract
 * wrap the object in an Any tagged with the TypeCode from type(). That TypeCode is built lazily
 * under a class-wide lock and cached in a static field.
 */
package com.borland.security.csiv2;

public final class TLSComponentValueHelper
{
    /**
     * Cached abstract valuetype TypeCode; stays null until type() first finishes building it.
     */
    private static org.omg.CORBA.TypeCode _type = null;

    /**
     * Guards against recursion: while set, a re-entrant type() call returns a recursive TypeCode
     * reference by id.
     */
    private static boolean _initializing = false;

    private static org.omg.CORBA.ORB _orb()
    {
        // Each call asks ORB.init() for the singleton ORB; only its TypeCode factory methods are
        // used.
        return org.omg.CORBA.ORB.init();
    }

    public static com.borland.security.csiv2.TLSComponentValue read (org.omg.CORBA.portable.InputStream istream)
    {
        // Only the CORBA 2.3 stream subclass offers read_value, so a plain stream is refused with
        // BAD_PARAM.
        if (!(istream instanceof org.omg.CORBA_2_3.portable.InputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        // Decoding and class resolution happen inside read_value; a result of the wrong Java type
        // surfaces as ClassCastException at this cast.
        return (com.borland.security.csiv2.TLSComponentValue)((org.omg.CORBA_2_3.portable.InputStream)istream).read_value(id());
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, com.borland.security.csiv2.TLSComponentValue value)
    {
        if (!(ostream instanceof org.omg.CORBA_2_3.portable.OutputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        ((org.omg.CORBA_2_3.portable.OutputStream)ostream).write_value(value, id());
    }

    public static void insert(org.omg.CORBA.Any a, com.borland.security.csiv2.TLSComponentValue that)
    {
        a.insert_Value(that, type());
    }

    public static com.borland.security.csiv2.TLSComponentValue extract(org.omg.CORBA.Any a)
    {
        // An Any holding any other type, such as the SSL value, fails here with BAD_TYPECODE
        // before extraction is attempted.
        if (!a.type().equivalent(type()))
        {
            throw new org.omg.CORBA.BAD_TYPECODE();
        }

        java.io.Serializable value = a.extract_Value();
        // Even with an equivalent TypeCode the extracted object is type-checked, and a mismatch
        // raises BAD_PARAM with a message naming the type.
        if ( value instanceof TLSComponentValue )
          return (TLSComponentValue)value;
        else
          throw new org.omg.CORBA.BAD_PARAM("error extracting com.borland.security.csiv2.TLSComponentValue from any");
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
                    // Abstract modifier, no concrete base, no state members.
                    _type = _orb().create_value_tc (id(), "TLSComponentValue", org.omg.CORBA.VM_ABSTRACT.value, null, _members0);
                    _initializing = false;
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:borland.com/csiv2/TLSComponentValue:1.0";
    }

}
