package com.borland.security.csiv2;

import org.omg.CORBA.portable.ValueFactory;

/**
 * Value factory of ServerQoPConfig, registered with the ORB under ServerQoPConfigHelper.id().
 */
public interface ServerQoPConfigValueFactory extends ValueFactory {

  ServerQoPConfig create(boolean disable, short transport, boolean supportIdentityAssertion,
      AccessPolicyManager access_manager);

  ServerQoPConfig createConfig(boolean disable, short transport, short requiredIdentityType,
      boolean trustInClient, String[] realms, AccessPolicyManager access_manager);
}
