package com.borland.security.csiv2;

/**
 * IDL interface AccessPolicyManager.
 */
public interface AccessPolicyManager extends AccessPolicyManagerOperations, org.omg.CORBA.Object,
    org.omg.CORBA.portable.IDLEntity {
}
