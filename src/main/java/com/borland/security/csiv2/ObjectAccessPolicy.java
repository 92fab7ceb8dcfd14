package com.borland.security.csiv2;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Abstract interface: the roles an object's operations require and run as.
 */
public interface ObjectAccessPolicy extends IDLEntity {

    String getRunAsRole(String operation);

    String[] getRequiredRoles(String operation);
}
