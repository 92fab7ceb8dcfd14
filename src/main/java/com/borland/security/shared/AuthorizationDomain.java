package com.borland.security.shared;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * An authorization domain: decides whether the caller of a Current holds the roles an access
 * requires, and asserts the run-as identity of the access.
 */
public interface AuthorizationDomain {

    /**
     * True if the caller of the current may access the context; on success the run-as identity
     * of the context is asserted on the current. Each call is paired with one revokePrivileges.
     */
    boolean establishPrivileges(Current current, AccessControlContext context);

    /** Clears what the paired establishPrivileges asserted. */
    void revokePrivileges(Current current, AccessControlContext context);

    boolean isCallerInRole(Principal caller, String role);

    boolean isCallerInRole(Subject caller, String role);
}
