package com.borland.security.shared;

/**
 * What an access is checked against: the resource and the roles its operation requires and runs as.
 */
public interface AccessControlContext {

    /** The name of the resource, for the log. */
    String getResourceName();

    /** The roles of which the caller must hold one; null or empty when none are required. */
    String[] getRequiredRoles();

    /** The role the operation runs as, or null. */
    String getRunAsRole();

    /** The resource, or null. */
    Resource getResource();
}
