package com.borland.security.csiv2;

/**
 * Operations of the IDL abstract interface ObjectAccessPolicy: the roles an operation of an
 * object requires, and the role it runs as.
 */
public interface ObjectAccessPolicyOperations {

  String getRunAsRole(String opName);

  String[] getRequiredRoles(String opName);
}
