/*
 * Adds two authentication contexts to one subject: one with the mechanism alone, then one for
 * target corp with false as the last argument. get by target returns the corp context, and a
 * target named dev finds none.
 */
package com.borland.security.core;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.GSSUPTarget;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class AuthenticationContextTest {

    @Test
    void getByTargetPassesOverImportOnlyContexts() {
        GSSUPAuthenticationMechanism mech = new GSSUPAuthenticationMechanism();
        Subject s = new Subject();
        AuthenticationContext.add(s, mech);
        AuthenticationContext ctx = AuthenticationContext.add(s, mech, mech, new GSSUPTarget("corp"), false);
        assertSame(ctx, AuthenticationContext.get(s, new GSSUPTarget("corp")));
        assertNull(AuthenticationContext.get(s, new GSSUPTarget("dev")));
    }
}
