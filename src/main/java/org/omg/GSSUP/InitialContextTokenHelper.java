/*
 * Converts InitialContextToken between its CORBA stream form, Any values and a struct type code.
 * read and write handle the three fields in one fixed order, username, password, then target_name,
 * which both ends of a stream must share. The Any methods go through a holder streamable where the
 * Any type allows it.
 */
package org.omg.GSSUP;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CSI.GSS_NT_ExportedNameHelper;
import org.omg.CSI.UTF8StringHelper;

public final class InitialContextTokenHelper {
    private static boolean _inited = false;
    private static boolean _initing = false;
    private static TypeCode _type;
    private static boolean _initializing;

    private static ORB _orb() { return ORB.init(); }

    public static InitialContextToken read(InputStream in) {
	InitialContextToken result = new InitialContextToken();
	result.username = UTF8StringHelper.read(in);
	result.password = UTF8StringHelper.read(in);
	result.target_name = GSS_NT_ExportedNameHelper.read(in);
	return result;
    }

    public static void write(OutputStream out, InitialContextToken obj) {
	UTF8StringHelper.write(out, obj.username);
	UTF8StringHelper.write(out, obj.password);
	GSS_NT_ExportedNameHelper.write(out, obj.target_name);
    }

    public static void insert(Any any, InitialContextToken o) { 
	any.insert_Streamable(new InitialContextTokenHolder(o)); 
    }

    public static InitialContextToken extract(Any any) {
        InitialContextToken obj;
        // An Any of the com.mivotro.vbroker.CORBA.Any type extracts through a holder. Any other
        // Any is decoded from its input stream.
        if (any instanceof com.mivotro.vbroker.CORBA.Any) {
            InitialContextTokenHolder holder = new InitialContextTokenHolder();
            ((com.mivotro.vbroker.CORBA.Any) any).extract_Streamable(holder);
            obj = holder.value;
        }
        else
            obj = read(any.create_input_stream());
        return obj;
    }

    public static TypeCode type() {
	if (_type == null) {
	    
            synchronized(TypeCode.class) {
                
		if (_type == null) {
		    // The lock on TypeCode.class is reentrant. If a call made while building the fields
		    // re-enters type() on the same thread, it lands here and gets a recursive type code
		    // referring to id() rather than recursing without end.
		    if (_initializing) {
                return _orb().create_recursive_tc(id());
            }
                    _initializing = true;    
		    StructMember _fields[] = new StructMember[3];
		    _fields[0] = new StructMember("username", UTF8StringHelper.type(), null);
		    _fields[1] = new StructMember("password", UTF8StringHelper.type(), null);
		    _fields[2] = new StructMember("target_name", GSS_NT_ExportedNameHelper.type(), null);

		    // _initializing is cleared only after the struct type code is stored, so later callers
		    // take the cached value.
		    _type = _orb().create_struct_tc(id(), "InitialContextToken", _fields);
                _initializing = false;
		}
	    }
	}
	return _type;
    }

    public static String id() { return "IDL:omg.org/GSSUP/InitialContextToken:1.0"; }
}
