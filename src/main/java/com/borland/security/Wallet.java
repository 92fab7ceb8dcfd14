package com.borland.security;

import javax.security.auth.Subject;

/**
 * An identity that can be turned into the principals and credentials of a Subject.
 */
public interface Wallet {

    /**
     * Puts this identity into the given Subject.
     */
    void populateSubject(Subject subject);
}
