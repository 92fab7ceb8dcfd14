package com.borland.security.csiv2;

import org.omg.PortableServer.Servant;

/**
 * Operations of the IDL interface AccessPolicyManager: the access policy of an object, by its
 * servant and object id, for a client.
 */
public interface AccessPolicyManagerOperations {

  String domain();

  ObjectAccessPolicy getAccessPolicy(Servant poa, byte[] oid, byte[] client_name);
}
