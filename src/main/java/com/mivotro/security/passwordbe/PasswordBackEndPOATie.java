/*
 * Adapts any PasswordBackEndOperations object into a POA servant by forwarding each remote
 * operation unchanged to the delegate. The delegate can be replaced at runtime through
 * _delegate(delegate), which changes the object every later call reaches. A POA given to the
 * two-argument constructor overrides the default POA; the one-argument constructor, which the
 * activator uses, leaves _poa null so the superclass default applies.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHolder;

import org.omg.PortableServer.POA;

public class PasswordBackEndPOATie
         extends PasswordBackEndPOA
{
  //
  // instance data
  //

  private PasswordBackEndOperations _delegate;
  /**
   * Stays null unless passed to the constructor; _default_POA checks it.
   */
  private POA _poa;


  //
  // constructors
  //

  public PasswordBackEndPOATie(PasswordBackEndOperations delegate)
  {
    _delegate = delegate;
  }

  public PasswordBackEndPOATie(PasswordBackEndOperations delegate, POA poa)
  {
    _delegate = delegate;
    _poa = poa;
  }


  //
  // delegate methods
  //

  public PasswordBackEndOperations _delegate()
  {
    return _delegate;
  }

  public void _delegate(PasswordBackEndOperations delegate)
  {
    _delegate = delegate;
  }

  public POA _default_POA()
  {
    if (_poa != null)
      return _poa;
    else
      return super._default_POA();
  }


  //
  // PasswordBackEndOperations
  //

  //
  // authenticate()
  //
  public boolean authenticate(IdentityHolder identity_holder)
  {
    return _delegate.authenticate( identity_holder );
  }


  //
  // isUserInGroup()
  //
  public boolean isUserInGroup(String user, String group)
  {
    return _delegate.isUserInGroup( user, group );
  }


  //
  // getAllUsers()
  //
  public String[] getAllUsers()
  {
    return _delegate.getAllUsers();
  }


  //
  // getAllGroups()
  //
  public String[] getAllGroups()
  {
    return _delegate.getAllGroups();
  }


  //
  // getUsers()
  //
  public String[] getUsers(String group)
  {
    return _delegate.getUsers( group );
  }

}
