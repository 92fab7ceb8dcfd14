/*
 * Marshals the ServerQoPConfig valuetype. read and write delegate to CORBA 2.3 streams keyed by
 * the repository id. insert and extract move the value through an Any checked against a lazily
 * built TypeCode. create and createConfig obtain instances from the value factory registered for
 * that id on a given ORB.
 */
package com.borland.security.csiv2;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

public final class ServerQoPConfigHelper
{

  private static ORB _orb() {
    // ORB.init() with no arguments gives the singleton ORB, used here only to build TypeCodes.
    return ORB.init();
    }
  public static ServerQoPConfig read(InputStream inputStream) {
    // Valuetypes need read_value, which only CORBA 2.3 streams provide, so other streams are
    // rejected with BAD_PARAM.
    if (!(inputStream instanceof org.omg.CORBA_2_3.portable.InputStream)) {
    throw new BAD_PARAM();
    }
    return (ServerQoPConfig)((org.omg.CORBA_2_3.portable.InputStream)inputStream).read_value(id());
  }

  public static void write(OutputStream outputStream, ServerQoPConfig value) {
    if (!(outputStream instanceof org.omg.CORBA_2_3.portable.OutputStream)) {
    throw new BAD_PARAM();
    }
    ((org.omg.CORBA_2_3.portable.OutputStream)outputStream).write_value(value, id());
  }

  public static void insert(Any any, ServerQoPConfig value) {
    any.insert_Value(value, type());
  }

  public static ServerQoPConfig extract(Any any) {
    // Type mismatches fail with BAD_TYPECODE before extraction; a value of another class fails
    // with BAD_PARAM.
    if (!any.type().equivalent(type())) {
    throw new BAD_TYPECODE();
  }
  Serializable valuetype = any.extract_Value();
  if (valuetype instanceof ServerQoPConfig) {
    return (ServerQoPConfig)valuetype;
  }
    throw new BAD_PARAM("error extracting com.borland.security.csiv2.ServerQoPConfig from any");
  }

  private static TypeCode _type;
  /**
   * Marks a TypeCode build in progress so a re-entrant call on the same thread can be detected.
   */
  private static boolean _initializing = false;
  public static TypeCode type() {
    // Checked again inside the lock on the TypeCode class so only one thread builds and caches the
    // TypeCode.
    if (_type == null) {
    synchronized(org.omg.CORBA.TypeCode.class) {
    if (_type == null) {
      // A member TypeCode that leads back here on the same thread (the lock is reentrant) gets a
      // recursive placeholder for this id instead of recursing forever.
      if (_initializing) {
        return _orb().create_recursive_tc(id());
      }
      _initializing = true;
      // Seven members, in the same order in which ServerQoPConfig reads and writes its fields.
      ValueMember[] _members = new ValueMember[7];
      _members[0] = new ValueMember("disable",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/disable:1.0",
                                       id(),
                                       "1.0",
                                        _orb().get_primitive_tc(TCKind.tk_boolean),
                                       null,
                                       PUBLIC_MEMBER.value);
      // Uses the TransportQoP alias TypeCode rather than a plain short.
      _members[1] = new ValueMember("transport",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/transport:1.0",
                                       id(),
                                       "1.0",
                                       com.borland.security.csiv2.TransportQoPHelper.type(),
                                       null,
                                       PUBLIC_MEMBER.value);
      _members[2] = new ValueMember("supportIdentityAssertion",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/supportIdentityAssertion:1.0",
                                       id(),
                                       "1.0",
                                        _orb().get_primitive_tc(TCKind.tk_boolean),
                                       null,
                                       PUBLIC_MEMBER.value);
      _members[3] = new ValueMember("access_manager",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/access_manager:1.0",
                                       id(),
                                       "1.0",
                                       com.borland.security.csiv2.AccessPolicyManagerHelper.type(),
                                       null,
                                       PUBLIC_MEMBER.value);
      _members[4] = new ValueMember("trustInClient",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/trustInClient:1.0",
                                       id(),
                                       "1.0",
                                        _orb().get_primitive_tc(TCKind.tk_boolean),
                                       null,
                                       PUBLIC_MEMBER.value);
      _members[5] = new ValueMember("realms",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/realms:1.0",
                                       id(),
                                       "1.0",
                                       StringSeqHelper.type(),
                                       null,
                                       PUBLIC_MEMBER.value);
      _members[6] = new ValueMember("requiredIdentityType",
                                       "IDL:borland.com/csiv2/ServerQoPConfig/requiredIdentityType:1.0",
                                       id(),
                                       "1.0",
                                        _orb().get_primitive_tc(TCKind.tk_short),
                                       null,
                                       PUBLIC_MEMBER.value);
      // No modifiers and no concrete base type.
      _type = _orb().create_value_tc(id(), "ServerQoPConfig", org.omg.CORBA.VM_NONE.value,
                                     null, _members);
      _initializing = false;
    }
    }
    }
    return _type;
  }
  public static String id() {
    return "IDL:borland.com/csiv2/ServerQoPConfig:1.0";
  }


  /**
   * BAD_PARAM is thrown unless the ORB is a CORBA 2.3 ORB with a ServerQoPConfigValueFactory
   * registered under this id.
   */
  private static ServerQoPConfigValueFactory getValueFactory(ORB orb)
  {
    if (!(orb instanceof org.omg.CORBA_2_3.ORB)) {
    throw new BAD_PARAM();
    }
    ValueFactory factory = ((org.omg.CORBA_2_3.ORB)orb).lookup_value_factory(id());
    if (factory instanceof ServerQoPConfigValueFactory) {
      return (ServerQoPConfigValueFactory)factory;
    }
    else {
      throw new BAD_PARAM();
    }
  }

  /**
   * Takes only four fields; the realms, trustInClient and requiredIdentityType values come from
   * the factory's create method.
   */
  public static ServerQoPConfig create(org.omg.CORBA.ORB orb, boolean disable,short transport,boolean supportIdentityAssertion,com.borland.security.csiv2.AccessPolicyManager access_manager)
  {
    return getValueFactory(orb).create(disable,transport,supportIdentityAssertion,access_manager);
  }
  public static ServerQoPConfig createConfig(org.omg.CORBA.ORB orb, boolean disable,short transport,short requiredIdentityType,boolean trustInClient,String[] realms,com.borland.security.csiv2.AccessPolicyManager access_manager)
  {
    return getValueFactory(orb).createConfig(disable,transport,requiredIdentityType,trustInClient,realms,access_manager);
  }
}
