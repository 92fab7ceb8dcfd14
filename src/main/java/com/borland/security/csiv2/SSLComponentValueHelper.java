/*
 * Marshals SSLComponentValue as an abstract CORBA valuetype. read and write hand the object to a
 * CORBA 2.3 stream's valuetype codec under the repository id from id(). insert and extract move it
 * through an Any tagged with the TypeCode from type(). type() builds that TypeCode once and caches
 * it in a static field, so every Any operation reuses the same instance.
 */
package com.borland.security.csiv2;

public final class SSLComponentValueHelper
{
    /**
     * Null until the first type() call completes, then shared by every later insert and extract.
     */
    private static org.omg.CORBA.TypeCode _type = null;

    /**
     * True only while type() is building the TypeCode, so a nested call during construction gets a
     * recursive reference instead of starting a second build.
     */
    private static boolean _initializing = false;

    /**
     * The no-argument ORB.init() returns the singleton ORB, used here only as a TypeCode factory.
     */
    private static org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }

    public static com.borland.security.csiv2.SSLComponentValue read (org.omg.CORBA.portable.InputStream istream)
    {
        // read_value exists only on the CORBA 2.3 stream subclass, so any other input stream is
        // rejected with BAD_PARAM before decoding starts.
        if (!(istream instanceof org.omg.CORBA_2_3.portable.InputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        // The stream decodes the value and resolves its class from the id; if it yields something
        // that is not an SSLComponentValue, the cast throws ClassCastException.
        return (com.borland.security.csiv2.SSLComponentValue)((org.omg.CORBA_2_3.portable.InputStream)istream).read_value(id());
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, com.borland.security.csiv2.SSLComponentValue value)
    {
        if (!(ostream instanceof org.omg.CORBA_2_3.portable.OutputStream))
        {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        ((org.omg.CORBA_2_3.portable.OutputStream)ostream).write_value(value, id());
    }

    public static void insert(org.omg.CORBA.Any a, com.borland.security.csiv2.SSLComponentValue that)
    {
        a.insert_Value(that, type());
    }

    public static com.borland.security.csiv2.SSLComponentValue extract(org.omg.CORBA.Any a)
    {
        // Equivalence rather than reference identity is tested, so a structurally matching
        // TypeCode created elsewhere still passes.
        if (!a.type().equivalent(type()))
        {
            throw new org.omg.CORBA.BAD_TYPECODE();
        }

        java.io.Serializable value = a.extract_Value();
        // A matching TypeCode alone does not prove the Java class, so the payload is checked again
        // before the cast.
        if ( value instanceof SSLComponentValue )
          return (SSLComponentValue)value;
        else
          throw new org.omg.CORBA.BAD_PARAM("error extracting com.borland.security.csiv2.SSLComponentValue from any");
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
                    // Abstract modifier, no concrete base and zero state members.
                    _type = _orb().create_value_tc (id(), "SSLComponentValue", org.omg.CORBA.VM_ABSTRACT.value, null, _members0);
                    _initializing = false;
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:borland.com/csiv2/SSLComponentValue:1.0";
    }

}
