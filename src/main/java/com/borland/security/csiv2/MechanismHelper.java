/*
 * Marshals values of the abstract valuetype Mechanism through CORBA streams and Any containers.
 * read and write need CORBA 2.3 streams, which carry valuetype encoding, and reject other streams
 * with BAD_PARAM; both pass the repository id from id(). type() builds the TypeCode once and keeps
 * it in a static field that insert and extract share.
 */
package com.borland.security.csiv2;

import org.omg.CORBA.ORB;

public final class MechanismHelper
{
  private static org.omg.CORBA.TypeCode _type;
  private static boolean _initializing = false;

  private static ORB _orb()
  {
    return org.omg.CORBA.ORB.init();
  }

  public MechanismHelper() {}

  public static com.borland.security.csiv2.Mechanism read(org.omg.CORBA.portable.InputStream _in)
  {
    if (_in instanceof org.omg.CORBA_2_3.portable.InputStream) {
      return (com.borland.security.csiv2.Mechanism) ((org.omg.CORBA_2_3.portable.InputStream)_in).read_value( id() );
    } else {
      throw new org.omg.CORBA.BAD_PARAM();

    }
  }

  public static void write(org.omg.CORBA.portable.OutputStream _out, com.borland.security.csiv2.Mechanism _s)
  {
    if (_out instanceof org.omg.CORBA_2_3.portable.OutputStream) {
      ((org.omg.CORBA_2_3.portable.OutputStream)_out).write_value( _s, id() );
    } else {
      throw new org.omg.CORBA.BAD_PARAM();
    }
  }

  public static void insert(org.omg.CORBA.Any a, com.borland.security.csiv2.Mechanism that)
  {
    a.insert_Value( that, type() );
  }

  public static com.borland.security.csiv2.Mechanism extract(org.omg.CORBA.Any a)
  {
    // The Any's TypeCode must be equivalent to this type, and the extracted value must itself be a
    // Mechanism. Either mismatch raises a system exception rather than returning null.
    if (!a.type().equivalent(type()))
      throw new org.omg.CORBA.BAD_TYPECODE();

    java.io.Serializable s = a.extract_Value();

    if (s instanceof com.borland.security.csiv2.Mechanism) {
      return (com.borland.security.csiv2.Mechanism)s;
    } else {
      throw new org.omg.CORBA.BAD_PARAM("error extracting com.borland.security.csiv2.Mechanism from any");
    }
  }

  public static org.omg.CORBA.TypeCode type()
  {
    if (_type == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (_type == null)
        {
          // If building the TypeCode calls type() again on the same thread, this returns a
          // recursive TypeCode that refers to the id instead of looping. The lock is reentrant, so
          // it does not block that thread.
          if (_initializing)
          {
            return _orb().create_recursive_tc(id());
          }
          else _initializing = true;
          org.omg.CORBA.ValueMember[] m = new org.omg.CORBA.ValueMember[0];
          _type = _orb().create_value_tc(id(), "Mechanism", org.omg.CORBA.VM_ABSTRACT.value,null, m);
          _initializing = false;
        }
      }
    }
    return _type;
  }

  public static String id()
  {
    return "IDL:borland.com/csiv2/Mechanism:1.0";
  }

}
