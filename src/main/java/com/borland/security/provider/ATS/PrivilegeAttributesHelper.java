/*
 * Reads and writes PrivilegeAttributes by hand in a fixed order: magic as an octet sequence, then
 * version, then subject, then the assertion sequence, with each Assertion's name and string
 * sequence written inline. insert and extract go through PrivilegeAttributesHolder, which calls
 * back into read and write. type builds a TypeCode whose members follow the same order, so the
 * marshalled layout and the TypeCode must be changed together.
 */
package com.borland.security.provider.ATS;

import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * Marshals PrivilegeAttributes, with its Assertions inline, as plain IDL structs.
 */
public final class PrivilegeAttributesHelper
{
    private static TypeCode _type = null;

    private static org.omg.CORBA.ORB _orb()
    {
        // The argument-less ORB.init() gives the singleton ORB, which is enough for creating
        // TypeCodes.
        return org.omg.CORBA.ORB.init();
    }

    public static PrivilegeAttributes read (org.omg.CORBA.portable.InputStream istream)
    {
        PrivilegeAttributes value = new PrivilegeAttributes();
        // Each sequence arrives as a ulong count followed by its elements, and the count sizes the
        // array before it is filled; for example, a count of 3 gives a 3-byte magic.
        value.magic = new byte[istream.read_ulong()];
        istream.read_octet_array(value.magic, 0, value.magic.length);
        value.version = istream.read_short();
        value.subject = istream.read_string();
        // The same count-then-elements pattern nests here: an assertion count, then for each
        // assertion its name, a value count and that many strings.
        value.assertions = new Assertion[istream.read_ulong()];
        for (int i = 0; i < value.assertions.length; i++)
        {
            Assertion a = new Assertion();
            a.name = istream.read_string();
            a.values = new String[istream.read_ulong()];
            for (int j = 0; j < a.values.length; j++)
                a.values[j] = istream.read_string();
            value.assertions[i] = a;
        }
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, PrivilegeAttributes value)
    {
        // The field order must mirror read exactly. A null magic, assertions or values array
        // throws NullPointerException on its length.
        ostream.write_ulong(value.magic.length);
        ostream.write_octet_array(value.magic, 0, value.magic.length);
        ostream.write_short(value.version);
        ostream.write_string(value.subject);
        ostream.write_ulong(value.assertions.length);
        for (int i = 0; i < value.assertions.length; i++)
        {
            ostream.write_string(value.assertions[i].name);
            ostream.write_ulong(value.assertions[i].values.length);
            for (int j = 0; j < value.assertions[i].values.length; j++)
                ostream.write_string(value.assertions[i].values[j]);
        }
    }

    public static void insert (org.omg.CORBA.Any a, PrivilegeAttributes that)
    {
        a.insert_Streamable(new PrivilegeAttributesHolder(that));
    }

    public static PrivilegeAttributes extract (org.omg.CORBA.Any a)
    {
        // The vendor Any can hand over its held Streamable directly; any other Any is decoded from
        // its input stream with read.
        if ( a instanceof com.mivotro.vbroker.CORBA.Any )
        {
          PrivilegeAttributesHolder h = new PrivilegeAttributesHolder();
          ((com.mivotro.vbroker.CORBA.Any)a).extract_Streamable(h);
          return h.value;
        }
        return read( a.create_input_stream() );
    }

    public static synchronized TypeCode type ()
    {
        if (_type == null)
        {
            org.omg.CORBA.ORB orb = _orb();
            TypeCode string = orb.get_primitive_tc(TCKind.tk_string);
            // Assertion's struct TypeCode is built here and nested as the element type of the
            // assertions sequence.
            TypeCode assertion = orb.create_struct_tc(
                "IDL:com/borland/security/provider/ATS/Assertion:1.0", "Assertion",
                new StructMember[] {
                    new StructMember("name", string, null),
                    new StructMember("values", orb.create_sequence_tc(0, string), null)});
            // A bound of 0 in create_sequence_tc makes each sequence unbounded.
            _type = orb.create_struct_tc(id(), "PrivilegeAttributes",
                new StructMember[] {
                    new StructMember("magic", orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_octet)), null),
                    new StructMember("version", orb.get_primitive_tc(TCKind.tk_short), null),
                    new StructMember("subject", string, null),
                    new StructMember("assertions", orb.create_sequence_tc(0, assertion), null)});
        }
        return _type;
    }

    public static String id ()
    {
        return "IDL:com/borland/security/provider/ATS/PrivilegeAttributes:1.0";
    }
}
