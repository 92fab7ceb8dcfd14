package com.borland.security.spi;

import com.borland.security.shared.AccessControlContext;
import com.borland.security.shared.Current;

import java.security.Principal;

/**
 *
 * <p>Title: AuthorizationProvider</p>
 *
 */

public interface AuthorizationProvider {
    // Called during invocation processing on the client side prior to
    // sending the invocation, after we have the target (if in a collocated
    // scenario), or before we extract the ObjectKey to use in creating the
    // service contexts.  In either case we have all the information we
    // need to compose a valid context.
    boolean establishPrivileges(Current rxCurrent, AccessControlContext txContext);

    // Called right before sending the reply on the server side.  This allows
    // the security service provider to clean up any protocol specific state
    // created when this request came in.
    void revokePrivileges(Current postedCurrent, AccessControlContext txContext);

    // Returns true if the subject has taken the role role
    boolean isCallerInRole(Principal subject, String role);

}
