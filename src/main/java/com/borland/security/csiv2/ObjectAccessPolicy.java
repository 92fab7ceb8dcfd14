package com.borland.security.csiv2;

/**
 * IDL abstract interface ObjectAccessPolicy.
 */
public interface ObjectAccessPolicy extends ObjectAccessPolicyOperations,
    org.omg.CORBA.portable.IDLEntity {
}
