package com.mivotro.security.CORBAsec;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class UPidentHelper {

  private static TypeCode _type;

  public static UPident read(InputStream in) {
    UPident result = new UPident();
    result.username = PassHelper.read(in);
    result.password = PassHelper.read(in);
    result.primaryGroups = GroupsHelper.read(in);
    return result;
  }

  public static void write(OutputStream out, UPident value) {
    PassHelper.write(out, value.username);
    PassHelper.write(out, value.password);
    GroupsHelper.write(out, value.primaryGroups);
  }

  public static synchronized TypeCode type() {
    if (_type == null)
      _type = ORB.init().create_struct_tc(id(), "UPident", new StructMember[] {
          new StructMember("username", PassHelper.type(), null),
          new StructMember("password", PassHelper.type(), null),
          new StructMember("primaryGroups", GroupsHelper.type(), null)});
    return _type;
  }

  public static String id() {
    return "IDL:mivotro.com/CORBAsec/UPident:1.0";
  }
}
