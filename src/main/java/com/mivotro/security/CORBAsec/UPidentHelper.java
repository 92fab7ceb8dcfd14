/*
 * Marshals a UPident as three fields in a fixed order: user name, then password, then primary
 * groups. read must take them in the same order write puts them, because the stream carries no
 * field names and any mismatch shifts every later value.
 */
package com.mivotro.security.CORBAsec;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Both methods delegate each field to PassHelper or GroupsHelper, so the wire format of a single
 * field is decided there and not here.
 */
public final class UPidentHelper {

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
}
