package com.borland.security.csiv2;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.PortableServer.Servant;

/**
 * CORBA interface that gives the access policy of an object.
 */
public interface AccessPolicyManager extends org.omg.CORBA.Object, IDLEntity {

    String domain();

    ObjectAccessPolicy getAccessPolicy(Servant servant, byte[] oid, byte[] adapterId);
}
