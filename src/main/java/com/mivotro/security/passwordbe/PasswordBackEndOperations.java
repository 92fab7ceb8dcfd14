package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHolder;

/**
 * Operations of the IDL interface PasswordBackEnd.
 */
public interface PasswordBackEndOperations {

  /** True if the identity's user and password match; the back end may add the user's groups. */
  boolean authenticate(IdentityHolder identity);

  boolean isUserInGroup(String user, String group);

  String[] getAllUsers();

  String[] getAllGroups();

  String[] getUsers(String group);
}
