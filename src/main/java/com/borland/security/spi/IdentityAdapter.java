package com.borland.security.spi;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Reads and removes the identity that one mechanism keeps in a Subject.
 */
public interface IdentityAdapter {

    String getName();

    /**
     * The principal of this adapter in the subject, or null.
     */
    Principal getPrincipal(Subject subject);

    /**
     * The privileges in the subject, or null.
     */
    Privileges getPrivileges(Subject subject);

    /**
     * Removes the identity of this adapter from the subject.
     */
    void deleteIdentity(Subject subject);
}
