/*
 * Marshals a String array as a CORBA value box around an unbounded sequence of strings. The static
 * read and write accept only CORBA 2.3 portable streams. They pass the array to the stream's value
 * methods together with the shared instance, which acts as the BoxedValueHelper whose read_value
 * and write_value encode the contents. The Any methods and type() share one type code, built on
 * first use.
 */
package com.mivotro.security.passwordbe;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class SeqOfStringsHelper implements BoxedValueHelper {
    private static final SeqOfStringsHelper _instance = new SeqOfStringsHelper();
    private static TypeCode _type;

    private static ORB _orb() { return ORB.init();  }

   public static String[] read(InputStream in) {
    	if (!(in instanceof org.omg.CORBA_2_3.portable.InputStream))
            throw new BAD_PARAM();
    	return (String[])((org.omg.CORBA_2_3.portable.InputStream)in).read_value(_instance);
    }
    public static void write(OutputStream out, String[] obj) {
    	if (!(out instanceof org.omg.CORBA_2_3.portable.OutputStream))
            throw new BAD_PARAM();
    	((org.omg.CORBA_2_3.portable.OutputStream)out).write_value(obj,_instance);
    }
    public static void insert(Any any, String[] o) { any.insert_Value(o, type()); }
    public static String[] extract(Any any) {
        // The Any must carry a type code equivalent to this value box, or BAD_TYPECODE is thrown,
        // and its value must then be a String array.
        if(!any.type().equivalent(type())) throw new BAD_TYPECODE();
	java.io.Serializable obj = any.extract_Value();
	if (obj instanceof String[])
	    return (String[]) obj;
	throw new BAD_PARAM("error extracting java.lang.String[] from any");
    }
    public static TypeCode type() {
	// The check runs once without the lock and again inside it, so threads racing on first use
	// build the type code only once.
	if (_type == null) {
	    synchronized(TypeCode.class) {
		if (_type == null) {
			TypeCode _seqtc = _orb().create_sequence_tc(0,_orb().get_primitive_tc(TCKind.tk_string)); 
		    _type = _orb().create_value_box_tc(id(), "SeqOfStrings",_seqtc);
		}
	    }
	}                                                    
	return _type;                                                
    }
    public static String id() { return "IDL:mivotro.com/passwordbe/SeqOfStrings:1.0"; }
    public java.io.Serializable read_value(org.omg.CORBA.portable.InputStream is) {
    	// The content is a signed element count followed by that many strings, so a count of 2
    	// followed by "a" and "b" yields {"a", "b"}.
    	int length = is.read_long();
    	if (length < 0)
    	    throw new MARSHAL();
    	java.util.ArrayList list = new java.util.ArrayList();

    	for( int i=0; i < length; i++ )
    	    list.add(is.read_string());
    	return (String[]) list.toArray(new String[list.size()]);
	
    }
    public void write_value(org.omg.CORBA.portable.OutputStream os, java.io.Serializable obj) {
	if (!(obj instanceof String[]))
	    throw new MARSHAL();
	String[] _obj = (String[]) obj;
	// This mirrors read_value: the length goes first so the reader knows how many strings follow.
	os.write_long(_obj.length);
        for (int i=0; i < _obj.length; i++) {
	    os.write_string(_obj[i]);
        }
    }
    public java.lang.String get_id() { return id(); }
}
