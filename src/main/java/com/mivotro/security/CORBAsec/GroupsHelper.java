/*
 * Marshals String arrays as a CORBA boxed value of an unbounded string sequence, under the
 * repository id that id() returns. The static read and write pass the shared instance to CORBA 2.3
 * streams, which call back into read_value and write_value for the body. insert, extract and type
 * handle Any values with a value-box TypeCode that is built lazily.
 */
package com.mivotro.security.CORBAsec;

import java.io.Serializable;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.BoxedValueHelper;

public final class GroupsHelper implements BoxedValueHelper {

    private static final GroupsHelper _instance = new GroupsHelper();
    private static org.omg.CORBA.TypeCode _type;

    /**
     * The no-argument ORB.init returns the singleton ORB, which is used here only to create
     * TypeCodes.
     */
    private static ORB _orb() {
        return ORB.init();
    }

    /**
     * Only CORBA 2.3 streams can carry value types, so any other stream raises BAD_PARAM.
     */
    public static String[] read(org.omg.CORBA.portable.InputStream is) {
        if (!(is instanceof org.omg.CORBA_2_3.portable.InputStream))
            throw new org.omg.CORBA.BAD_PARAM();
        return (String[]) ((org.omg.CORBA_2_3.portable.InputStream) is).read_value(_instance);
    }

    public static void write(org.omg.CORBA.portable.OutputStream os, String[] value) {
        if (!(os instanceof org.omg.CORBA_2_3.portable.OutputStream))
            throw new org.omg.CORBA.BAD_PARAM();
        ((org.omg.CORBA_2_3.portable.OutputStream) os).write_value(value, _instance);
    }

    public static void insert(org.omg.CORBA.Any any, String[] value) {
        any.insert_Value(value, type());
    }

    /**
     * A TypeCode that is not equivalent to type() raises BAD_TYPECODE. A matching Any whose value
     * is not a String array raises BAD_PARAM.
     */
    public static String[] extract(org.omg.CORBA.Any any) {
        if (!any.type().equivalent(type()))
            throw new org.omg.CORBA.BAD_TYPECODE();
        Serializable obj = any.extract_Value();
        if (obj instanceof String[])
            return (String[]) obj;
        else
            throw new org.omg.CORBA.BAD_PARAM("error extracting java.lang.String[] from any");
    }

    public static org.omg.CORBA.TypeCode type() {
        // The TypeCode is built once under a lock on the TypeCode class, and the second null check
        // stops a waiting thread from rebuilding it.
        if (_type == null) {
            synchronized (org.omg.CORBA.TypeCode.class) {
                if (_type == null) {
                    org.omg.CORBA.TypeCode _tc = _orb().create_sequence_tc(0, _orb().get_primitive_tc(TCKind.tk_string));
                    _type = _orb().create_value_box_tc(id(), "Groups", _tc);
                }
            }
        }
        return _type;
    }

    public GroupsHelper() {
    }

    public static String id() {
        return "IDL:mivotro.com/CORBAsec/Groups:1.0";
    }

    /**
     * The body is a long count followed by that many strings, so the array {"a","b"} travels as 2,
     * "a", "b". A negative count makes the array allocation throw.
     */
    public java.io.Serializable read_value(org.omg.CORBA.portable.InputStream is) {
        int _len0 = is.read_long();
        String values[] = new String[_len0];
        for (int i = 0; i < values.length; i++)
            values[i] = is.read_string();

        return values;
    }

    public void write_value(org.omg.CORBA.portable.OutputStream os, java.io.Serializable _v) {
        if (!(_v instanceof String[])) {
            throw new org.omg.CORBA.MARSHAL();
        } else {
            String _value[] = (String[]) _v;
            os.write_long(_value.length);
            for (int _i0 = 0; _i0 < _value.length; _i0++)
                os.write_string(_value[_i0]);

            return;
        }
    }

    public String get_id() {
        return id();
    }

}
