/*
 * Encodes and decodes ComponentBody in CDR as five fields in a fixed order: three unsigned shorts,
 * a string, then an unsigned long. insert wraps the value in a ComponentBodyHolder as a
 * Streamable. extract either unwraps through such a holder or decodes the Any's input stream with
 * read. type() builds the matching struct TypeCode once under a class-wide lock and caches it.
 * read, write and the TypeCode member list must keep the same field order, or values land in the
 * wrong fields.
 */
package com.borland.security.hiops;

public final class ComponentBodyHelper
{
    /**
     * Cached struct TypeCode, null until the first type() call finishes building it.
     */
    private static org.omg.CORBA.TypeCode _type = null;
    private static boolean _initing = false;
    private static boolean _inited  = false;
    /**
     * Set only during construction in type(), so a re-entrant call returns a recursive reference
     * rather than rebuilding.
     */
    private static boolean _initializing = false;

    private static org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }

    public static com.borland.security.hiops.ComponentBody read (org.omg.CORBA.portable.InputStream istream)
    {
        // Fields are decoded in exactly the order write emits them; CDR carries no field names, so
        // reordering either method misreads every later field.
        com.borland.security.hiops.ComponentBody value = new com.borland.security.hiops.ComponentBody ();
        value.target_supports = istream.read_ushort();
        value.target_requires = istream.read_ushort();
        value.port = istream.read_ushort();
        value.path = istream.read_string();
        // An unsigned long comes back as a Java int, e.g. 4294967295 becomes -1.
        value.reserved = istream.read_ulong();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, com.borland.security.hiops.ComponentBody value)
    {
        // value must be non-null; a null reference fails on this first field access with
        // NullPointerException.
        ostream.write_ushort(value.target_supports);
        ostream.write_ushort(value.target_requires);
        ostream.write_ushort(value.port);
        ostream.write_string(value.path);
        ostream.write_ulong(value.reserved);
    }

    public static void insert(org.omg.CORBA.Any a, com.borland.security.hiops.ComponentBody that)
    {
        // The holder keeps a reference to that and reports ComponentBodyHelper.type() as its
        // TypeCode, which the Any records alongside the value.
        a.insert_Streamable(new com.borland.security.hiops.ComponentBodyHolder(that));
    }

    public static com.borland.security.hiops.ComponentBody extract(org.omg.CORBA.Any a)
    {
        // For the ORB's own Any class the value is pulled out through a fresh holder; any other
        // Any is decoded by read from its input stream. Neither path checks the Any's TypeCode
        // first, unlike the valuetype helpers.
        if ( a instanceof com.mivotro.vbroker.CORBA.Any )
        {
          ComponentBodyHolder h = new com.borland.security.hiops.ComponentBodyHolder();
          ((com.mivotro.vbroker.CORBA.Any)a).extract_Streamable(h);
          return h.value;
        }
        return read( a.create_input_stream() );
    }

    public static org.omg.CORBA.TypeCode type()
    {
        if (_type == null)
        {
            // The lock is TypeCode.class, which every helper here shares, so TypeCode construction
            // is serialised across all of them.
            synchronized (org.omg.CORBA.TypeCode.class)
            {
                if (_type == null)
                {
                    // re-entered while building: hand out a recursive reference
                    if (_initializing)
                        return _orb().create_recursive_tc(id());
                    _initializing = true;
                    // Member order mirrors read and write: indexes 0 to 2 are unsigned shorts, 3
                    // is the string and 4 is the unsigned long; the null third argument supplies
                    // no type definition object.
                    org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [5];
                    org.omg.CORBA.TypeCode _tcOf_members0 = null;
                    _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort);
                    _members0[0] = new org.omg.CORBA.StructMember (
                                                                   "target_supports",
                                                                   _tcOf_members0,
                                                                   null);
                    _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort);
                    _members0[1] = new org.omg.CORBA.StructMember (
                                                                   "target_requires",
                                                                   _tcOf_members0,
                                                                   null);
                    _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort);
                    _members0[2] = new org.omg.CORBA.StructMember (
                                                                   "port",
                                                                   _tcOf_members0,
                                                                   null);
                    _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_string);
                    _members0[3] = new org.omg.CORBA.StructMember (
                                                                   "path",
                                                                   _tcOf_members0,
                                                                   null);
                    _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_ulong);
                    _members0[4] = new org.omg.CORBA.StructMember (
                                                                   "reserved",
                                                                   _tcOf_members0,
                                                                   null);
                    // Produces a struct TypeCode named ComponentBody with the repository id from
                    // id() and the five members above.
                    _type = _orb().create_struct_tc (id(), "ComponentBody", _members0);
                    _initializing = false;
                }
            }
        }
        return _type;
    }

    public static String id()
    {
        return "IDL:mivotro.com/hiops/ComponentBody:1.0";
    }

}
