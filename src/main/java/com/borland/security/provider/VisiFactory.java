package com.borland.security.provider;

import java.util.Map;

/**
 * Factory to create a new <code>VisiPrincipal</code>.
 * This class can be overridden in order to substitute a
 * new created <code>VisiPrincipal</code> by a subclass.
 */

public class VisiFactory {

  /**
   * Constructor for allowed classes
   */

  protected VisiFactory() {
    // getClass() names the runtime subclass, so only the listed subclasses can be constructed.
    // VisiFactory itself is not listed, so creating it directly throws SecurityException.
    // _classNames is filled by the instance initializer, which runs before this body.
    String cn = getClass().getName();
    int i;
    for(i = 0; i < _classNames.length; i++)
      if(cn.equals(_classNames[i]))
        break;
    // The loop reached the end only when no listed name matched.
    if(i == _classNames.length)
      throw new SecurityException("Class " + cn +
                                  " has no privilege to override VisiFactory");
  }

  /**
   * Get a new <code>VisiPrincipal</code> based on the
   * parameters given. The authentication is not tested.
   * @param realm Name of the realm for which the authentication is done.
   * @param dn A set of Principal and optionnal other identity attributes.
   * @param sv A set of single value attributes.
   * @param mv A set of mulitple value components, like roles or groups.
   * @return A new VisiPrincipal.
   */

  protected VisiPrincipal getVisiPrincipal(String realm, Map dn, Map sv, Map mv) {
    return new VisiPrincipal(realm, dn, sv, mv);
  }

  /**
   * Get an authenticated copy of the <code>Principal</code> given,
   * sharing its attributes.
   * @param principal The basic VisiPrincipal given.
   * @return A new authenticated VisiPrincipal.
   */
  protected VisiPrincipal getAuthenticatedVisiPrincipal(VisiPrincipal principal) {
    // The new principal shares the same attribute maps, so changes made through either principal
    // are seen by both.
    return new VisiPrincipal(principal, true);
  }

  /**
   * List of class names allowed to override VisiFactory
   */

  private final String[] _classNames = {
      "com.borland.security.provider.authn.VisiFactoryEx",
      "com.borland.security.provider.identity.IdentityServicesImpl"
  };
}
