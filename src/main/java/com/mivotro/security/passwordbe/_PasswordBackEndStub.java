/*
 * Client side of PasswordBackEnd. Each operation builds a request, writes its arguments, invokes
 * it and reads the reply in the order the skeleton writes it. The three operations that return a
 * string sequence share one helper, which writes an argument only when one is given. Every call
 * runs in a loop. A RemarshalException, the ORB's request to send again, starts the call over. Any
 * user exception becomes UNKNOWN carrying its repository id. The reply stream is released on every
 * attempt.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHelper;
import com.mivotro.security.CORBAsec.IdentityHolder;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client stub of the IDL interface PasswordBackEnd.
 */
public class _PasswordBackEndStub extends ObjectImpl implements PasswordBackEnd {

  private static final String[] __ids = {PasswordBackEndHelper.id()};

  /**
   * Returns a copy, so a caller cannot change the shared id array.
   */
  public String[] _ids() {
    return (String[]) __ids.clone();
  }

  public boolean authenticate(IdentityHolder identity) {
    while (true) {
      InputStream in = null;
      try {
        OutputStream out = _request("authenticate", true);
        // Only identity.value is sent. The holder is filled again from the reply after the boolean
        // result is read, matching the inout order of the skeleton.
        IdentityHelper.write(out, identity.value);
        in = _invoke(out);
        boolean result = in.read_boolean();
        identity.value = IdentityHelper.read(in);
        return result;
      } catch (ApplicationException ex) {
        // No user exception is mapped here, so any ApplicationException surfaces as UNKNOWN with
        // its repository id as the message.
        throw new org.omg.CORBA.UNKNOWN(ex.getId());
      } catch (RemarshalException ex) {
      } finally {
        // Runs on every pass through the loop, including the passes that are retried.
        _releaseReply(in);
      }
    }
  }

  public boolean isUserInGroup(String user, String group) {
    while (true) {
      InputStream in = null;
      try {
        // The second argument of _request asks for a reply, so the call waits for the result.
        OutputStream out = _request("isUserInGroup", true);
        out.write_string(user);
        out.write_string(group);
        in = _invoke(out);
        return in.read_boolean();
      } catch (ApplicationException ex) {
        throw new org.omg.CORBA.UNKNOWN(ex.getId());
      } catch (RemarshalException ex) {
      } finally {
        _releaseReply(in);
      }
    }
  }

  public String[] getAllUsers() {
    return strings("getAllUsers", null);
  }

  public String[] getAllGroups() {
    return strings("getAllGroups", null);
  }

  public String[] getUsers(String group) {
    return strings("getUsers", group);
  }

  /** Calls an operation that takes an optional string and returns a SeqOfStrings. */
  private String[] strings(String operation, String arg) {
    while (true) {
      InputStream in = null;
      try {
        OutputStream out = _request(operation, true);
        // A null arg writes nothing, which is how getAllUsers and getAllGroups call this helper
        // without a parameter.
        if (arg != null)
          out.write_string(arg);
        in = _invoke(out);
        return SeqOfStringsHelper.read(in);
      } catch (ApplicationException ex) {
        throw new org.omg.CORBA.UNKNOWN(ex.getId());
      } catch (RemarshalException ex) {
      } finally {
        _releaseReply(in);
      }
    }
  }
}
