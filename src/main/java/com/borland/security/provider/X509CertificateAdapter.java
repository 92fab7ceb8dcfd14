/*
 * Serves subjects known by a certificate chain: it reads the subject's X509Principal and
 * Privileges public credential, and destroys and drops those privileges on deletion.
 */
package com.borland.security.provider;

import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.Privileges;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * The identity adapter of subjects known by a certificate chain (X509Principal).
 */
public class X509CertificateAdapter implements IdentityAdapter {

    public String getName() {
        return "X509";
    }

    public Principal getPrincipal(Subject subject) {
        // Null when the subject holds no X509Principal; with several, whichever the set's iterator
        // yields first.
        Iterator i = subject.getPrincipals(X509Principal.class).iterator();
        return i.hasNext() ? (Principal) i.next() : null;
    }

    public Privileges getPrivileges(Subject subject) {
        Iterator i = subject.getPublicCredentials(Privileges.class).iterator();
        return i.hasNext() ? (Privileges) i.next() : null;
    }

    /**
     * Destroys and removes the subject's privileges.
     */
    public void deleteIdentity(Subject subject) {
        // Removal goes through the iterator, so the set can change during the scan without a
        // ConcurrentModificationException; every Privileges found is destroyed before removal.
        for (Iterator i = subject.getPublicCredentials().iterator(); i.hasNext(); ) {
            Object c = i.next();
            if (c instanceof Privileges) {
                ((Privileges) c).destroy();
                i.remove();
            }
        }
    }
}
