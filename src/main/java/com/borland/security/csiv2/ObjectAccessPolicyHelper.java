/*
 * Converts generic CORBA object references, streams and Any containers to and from the
 * ObjectAccessPolicy abstract interface. Every path that yields a remote reference ends in the
 * private narrow. That method either returns an object already implementing the interface or wraps
 * the reference's delegate in a new _ObjectAccessPolicyStub. Abstract-interface encoding needs
 * CORBA 2.3 streams, so read and write reject other streams. insert and extract use the broker's
 * own Any methods when they are available and otherwise round-trip through a stream. The TypeCode
 * is created once and cached in a static field.
 */
package com.borland.security.csiv2;

import org.omg.CORBA.ORB;

public final class ObjectAccessPolicyHelper
{
  private static org.omg.CORBA.TypeCode _type;
  private static boolean _initializing = false;

  public ObjectAccessPolicyHelper() {}

  /**
   * Local implementations are returned as they are, and other CORBA objects go through the checked
   * narrow. Anything else, including null, raises BAD_PARAM.
   */
  public static com.borland.security.csiv2.ObjectAccessPolicy narrow(java.lang.Object obj)
  {
    if (obj instanceof com.borland.security.csiv2.ObjectAccessPolicy)
      return (com.borland.security.csiv2.ObjectAccessPolicy)obj;
    else if (obj instanceof org.omg.CORBA.Object)
      return narrow((org.omg.CORBA.Object)obj,false);
    else throw new org.omg.CORBA.BAD_PARAM();
  }

  public static com.borland.security.csiv2.ObjectAccessPolicy unchecked_narrow(org.omg.CORBA.Object obj)
  {
    return narrow(obj,true);
  }

  /**
   * A null reference yields null. When checked, _is_a asks the object whether it supports the
   * repository id, and a refusal raises BAD_PARAM; when unchecked, that remote call is skipped.
   * The new stub shares the original delegate, so both forward to the same target.
   */
  private static com.borland.security.csiv2.ObjectAccessPolicy narrow(org.omg.CORBA.Object obj, boolean unchecked)
  {
    if (obj == null)
      return null;
    else if (obj instanceof com.borland.security.csiv2.ObjectAccessPolicy)
      return (com.borland.security.csiv2.ObjectAccessPolicy)obj;
    else if (!unchecked && !obj._is_a(id()))
      throw new org.omg.CORBA.BAD_PARAM();
    else
    {
      org.omg.CORBA.portable.ObjectImpl o1 = (org.omg.CORBA.portable.ObjectImpl)obj;
      _ObjectAccessPolicyStub stub = new _ObjectAccessPolicyStub();
      ((org.omg.CORBA.portable.ObjectImpl)stub)._set_delegate(o1._get_delegate());
      return stub;
    }
  }

  public static com.borland.security.csiv2.ObjectAccessPolicy bind(org.omg.CORBA.ORB orb)
  {
    return bind(orb,null,null,null );
  }

  public static com.borland.security.csiv2.ObjectAccessPolicy bind(org.omg.CORBA.ORB orb, java.lang.String target)
  {
    return bind(orb, target,null,null);
  }

  /**
   * Binding needs the broker's own ORB subclass, and any other ORB gets BAD_PARAM. The bound
   * reference is narrowed unchecked because the lookup already used this interface's repository
   * id.
   */
  public static com.borland.security.csiv2.ObjectAccessPolicy bind(org.omg.CORBA.ORB orb, java.lang.String target, java.lang.String hostname, com.mivotro.vbroker.CORBA.BindOptions options)
  {
    if(!(orb instanceof com.mivotro.vbroker.CORBA.ORB))
      throw new org.omg.CORBA.BAD_PARAM();
    org.omg.CORBA.Object obj = ((com.mivotro.vbroker.CORBA.ORB)orb).bind(id(), target, hostname, options);
    return narrow(obj,true);
  }

  public static com.borland.security.csiv2.ObjectAccessPolicy bind(org.omg.CORBA.ORB orb, java.lang.String target, byte[] objKey)
  {
    return bind(orb, target, objKey, null, null);
  }

  /**
   * Binds by object key rather than by repository id, yet still narrows unchecked, so the result
   * gets no type check.
   */
  public static com.borland.security.csiv2.ObjectAccessPolicy bind(org.omg.CORBA.ORB orb, java.lang.String target, byte[] objKey, java.lang.String hostname, com.mivotro.vbroker.CORBA.BindOptions options)
  {
    if(!(orb instanceof com.mivotro.vbroker.CORBA.ORB))
      throw new org.omg.CORBA.BAD_PARAM();
    org.omg.CORBA.Object obj = ((com.mivotro.vbroker.CORBA.ORB)orb).bind(target, objKey, hostname, options);
    return narrow(obj,true);
  }

  public java.lang.Object read_Object(org.omg.CORBA.portable.InputStream i )
  {
    return read(i);
  }

  public void write_Object( org.omg.CORBA.portable.OutputStream o, java.lang.Object obj )
  {
    if(!(obj instanceof com.borland.security.csiv2.ObjectAccessPolicy))
      throw new org.omg.CORBA.BAD_PARAM();
    write(o,(com.borland.security.csiv2.ObjectAccessPolicy)obj);
  }

  public java.lang.String get_id()
  {
    return id();
  }

  public org.omg.CORBA.TypeCode get_type()
  {
    return type();
  }

  private static ORB _orb()
  {
    return org.omg.CORBA.ORB.init();
  }

  public static com.borland.security.csiv2.ObjectAccessPolicy read(org.omg.CORBA.portable.InputStream _in)
  {
    if (_in instanceof org.omg.CORBA_2_3.portable.InputStream)
    {
      // An abstract interface arrives either as an object reference or as a value. A reference is
      // narrowed unchecked into a stub, a value is returned if it implements the interface, and
      // anything else raises MARSHAL.
      java.lang.Object obj = ((org.omg.CORBA_2_3.portable.InputStream) _in).read_abstract_interface();
      if (obj instanceof org.omg.CORBA.portable.ObjectImpl)
      {
        return narrow((org.omg.CORBA.Object)obj,true);
      } else if (obj instanceof com.borland.security.csiv2.ObjectAccessPolicy) {
        return (com.borland.security.csiv2.ObjectAccessPolicy)obj;
      } else {
        throw new org.omg.CORBA.MARSHAL();
      }
    } else {
      throw new org.omg.CORBA.BAD_PARAM();
    }
  }
  public static void write(org.omg.CORBA.portable.OutputStream _out, com.borland.security.csiv2.ObjectAccessPolicy _s)
  {
    if (_out instanceof org.omg.CORBA_2_3.portable.OutputStream ) {
      ((org.omg.CORBA_2_3.portable.OutputStream)_out).write_abstract_interface( _s );
    } else {
      throw new org.omg.CORBA.BAD_PARAM();
    }
  }
  public static void insert(org.omg.CORBA.Any a, com.borland.security.csiv2.ObjectAccessPolicy that)
  {
    // On a standard Any the value is first written with write. The stream is then read back into
    // the Any together with this type, so the Any ends up holding the marshalled form.
    if (a instanceof com.mivotro.vbroker.CORBA.Any) {
      ((com.mivotro.vbroker.CORBA.Any)a).insert_Abstract(that,type());
    } else {
      org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
      write(out,that);
      a.read_value(out.create_input_stream(),type());
    }
  }
  public static com.borland.security.csiv2.ObjectAccessPolicy extract(org.omg.CORBA.Any a)
  {
    java.lang.Object obj = null;
    com.borland.security.csiv2.ObjectAccessPolicy that = null;
    if (a instanceof com.mivotro.vbroker.CORBA.Any) {
      obj = ((com.mivotro.vbroker.CORBA.Any)a).extract_Abstract();
    } else {
      org.omg.CORBA.portable.InputStream in = a.create_input_stream();
      obj = read(in);
    }
    // References are narrowed with the public narrow, so a remote object not already of this type
    // is checked with _is_a. A result that is neither a reference nor an implementation raises
    // BAD_PARAM.
    if (obj instanceof org.omg.CORBA.portable.ObjectImpl)
    {
      that = narrow((org.omg.CORBA.Object)obj);
    } else if (obj instanceof com.borland.security.csiv2.ObjectAccessPolicy) {
      that = (com.borland.security.csiv2.ObjectAccessPolicy)obj;
    } else {
      throw new org.omg.CORBA.BAD_PARAM();
    }
    return that;
  }
  public static org.omg.CORBA.TypeCode type()
  {
    if (_type == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (_type == null)
        {
          _type = _orb().create_abstract_interface_tc(id(),"ObjectAccessPolicy" );
        }
      }
    }
    return _type;
  }
  public static java.lang.String id()
  {
    return "IDL:borland.com/csiv2/ObjectAccessPolicy:1.0";
  }

  }
