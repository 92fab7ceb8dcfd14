/*
 * Dispatches each incoming request by its operation name to the abstract PasswordBackEndOperations
 * methods a subclass implements. Arguments are read from the request stream before the call, and
 * results are written to a reply that the ResponseHandler creates after it. The order of these
 * reads and writes must match what _PasswordBackEndStub writes and reads.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHelper;
import com.mivotro.security.CORBAsec.IdentityHolder;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Server skeleton of the IDL interface PasswordBackEnd.
 */
public abstract class PasswordBackEndPOA extends Servant
    implements InvokeHandler, PasswordBackEndOperations {

  private static final String[] __ids = {PasswordBackEndHelper.id()};

  public String[] _all_interfaces(POA poa, byte[] objectId) {
    // Returns a copy, so a caller cannot change the shared id array.
    return (String[]) __ids.clone();
  }

  public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
    OutputStream out;
    if (method.equals("authenticate")) {
      // The identity is an inout parameter: it is read from the request and passed in a holder the
      // servant may fill with a new value. That value is then written back after the boolean
      // result.
      IdentityHolder identity = new IdentityHolder(IdentityHelper.read(in));
      boolean result = authenticate(identity);
      out = handler.createReply();
      out.write_boolean(result);
      IdentityHelper.write(out, identity.value);
    } else if (method.equals("isUserInGroup")) {
      // The user comes before the group, the same order in which the stub writes them.
      String user = in.read_string();
      String group = in.read_string();
      boolean result = isUserInGroup(user, group);
      out = handler.createReply();
      out.write_boolean(result);
    } else if (method.equals("getAllUsers")) {
      String[] result = getAllUsers();
      out = handler.createReply();
      SeqOfStringsHelper.write(out, result);
    } else if (method.equals("getAllGroups")) {
      String[] result = getAllGroups();
      out = handler.createReply();
      SeqOfStringsHelper.write(out, result);
    } else if (method.equals("getUsers")) {
      // The single string argument is the group name.
      String[] result = getUsers(in.read_string());
      out = handler.createReply();
      SeqOfStringsHelper.write(out, result);
    } else {
      // Any other operation name raises BAD_OPERATION with COMPLETED_NO, because no servant method
      // ran.
      throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
    }
    return out;
  }
}
