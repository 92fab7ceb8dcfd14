/*
 * Starts the sample configuration plus a "test" domain whose rolemap is written to a temporary
 * directory, then authenticates three seeded users. The tests check which required roles grant
 * access, how a role that references another role and a negated rule behave, and how run-as roles
 * stack and unwind. Each test sets the caller subject on the shared Current, and the AfterEach
 * hook clears it so that callers do not leak from one test into the next. granted pairs every
 * establishPrivileges with revokePrivileges, so any run-as switch is undone.
 */
package com.borland.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.shared.AccessControlContext;
import com.borland.security.shared.AuthorizationDomain;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.Resource;
import com.borland.security.shared.SecurityServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Authorization domains as the start creates them: "sample" of config/ and "test" (deny by default). */
class AuthorizationDomainTest {

    /**
     * Each block is a role with its rules. Manager needs group managers. Staff accepts group staff
     * or any holder of Manager. Outsider needs both conditions, so it admits only users in neither
     * group, which is why the staff user fails it. Batch and Night add a run-as identity: the
     * caller's own for Batch and the named staff user for Night.
     */
    static final String ROLEMAP = "Manager {\n group=managers\n}\n"
        + "Staff {\n group=staff\n Manager\n}\n"
        + "Outsider {\n group!=staff, group!=managers\n}\n"
        + "Batch {\n group=staff\n run-as: use-caller-identity\n}\n"
        + "Night {\n group=managers\n run-as: i9staff@corp\n}\n";

    static Current current;
    static SecurityServiceProvider service;
    static AuthorizationDomain test;
    static Subject mgr, staff, out;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // One user per group: managers, staff, and sales, a group that no rule names.
        Fixtures.seed("i9mgr", "pw", "managers");
        Fixtures.seed("i9staff", "pw", "staff");
        Fixtures.seed("i9out", "pw", "sales");
        Path rolemap = dir.resolve("test.rolemap");
        // The "test" domain reads this file because its config_root points at the temporary
        // directory.
        Files.writeString(rolemap, ROLEMAP);
        Properties props = Fixtures.sample();
        props.setProperty("vbroker.security.authDomains", "sample, test");
        props.setProperty("vbroker.security.domain.test.config_root", dir.toString());
        // With "deny", an empty list of required roles fails in "test", while "sample" keeps its
        // own default, which grants access.
        props.setProperty("vbroker.security.domain.test.defaultAccessRule", "deny");
        current = (Current) Fixtures.start(props).resolve_initial_references("VBSharedSecurityCurrent");
        service = current.getProvider();
        test = service.getAuthorizationDomain("test");
        IdentityServicesProvider idp = service.getIdentityServicesProvider();
        mgr = idp.authenticate(new IdentityWallet("i9mgr", "pw".toCharArray(), "corp"));
        staff = idp.authenticate(new IdentityWallet("i9staff", "pw".toCharArray(), "corp"));
        out = idp.authenticate(new IdentityWallet("i9out", "pw".toCharArray(), "corp"));
    }

    @AfterEach
    void noCaller() {
        current.setCallerSubject(null);
    }

    /**
     * Builds a context for the resource "account". A null runAs means no run-as role, and roles
     * may be empty.
     */
    static AccessControlContext access(String runAs, String... roles) {
        return new AccessControlContext() {
            public String getResourceName() { return "account"; }
            public String[] getRequiredRoles() { return roles; }
            public String getRunAsRole() { return runAs; }
            public Resource getResource() { return null; }
        };
    }

    /** establishPrivileges for the caller, paired with its revokePrivileges. */
    static boolean granted(AuthorizationDomain d, Subject caller, AccessControlContext acc) {
        current.setCallerSubject(caller);
        try {
            return d.establishPrivileges(current, acc);
        } finally {
            // Revoking in finally restores the caller subject even when establishment returns
            // false or throws.
            d.revokePrivileges(current, acc);
        }
    }

    @Test
    void callerWithARuleOfARequiredRoleIsGranted() {
        assertTrue(granted(test, mgr, access(null, "Manager")));
        // The sales user matches neither the Manager rule nor the Staff rule.
        assertFalse(granted(test, out, access(null, "Manager", "Staff")));
        // One matching required role is enough. Here it is Outsider, which accepts a user in
        // neither group.
        assertTrue(granted(test, out, access(null, "Manager", "Outsider")));
        // no required roles: the domain's defaultAccessRule
        assertFalse(granted(test, mgr, access(null)));
        assertTrue(granted(service.getAuthorizationDomain("sample"), out, access(null)));
    }

    @Test
    void referenceGrantsThroughTheReferencedRolesRules() {
        // The manager holds Manager, and Staff references Manager, so Staff is granted.
        assertTrue(granted(test, mgr, access(null, "Staff")));
        // The reference works only from Staff to Manager. A staff user does not gain Manager.
        assertFalse(granted(test, staff, access(null, "Manager")));
    }

    @Test
    void isCallerInRole() {
        assertTrue(test.isCallerInRole(staff, "Staff"));
        // The staff user's group is staff, which Outsider excludes.
        assertFalse(test.isCallerInRole(staff, "Outsider"));
        // a principal: the caller holding it
        current.setCallerSubject(staff);
        assertTrue(test.isCallerInRole(new UserPrincipal("i9staff", new GSSUPTarget("corp")), "Staff"));
    }

    @Test
    void runAsUntilRevoke() {
        UserPrincipal i9staff = new UserPrincipal("i9staff", new GSSUPTarget("corp"));
        AccessControlContext batch = access("Batch", "Staff");
        current.setCallerSubject(mgr);
        // Batch uses the caller's identity, so the new current subject has the same principals as
        // the manager's but is a different Subject object.
        assertTrue(test.establishPrivileges(current, batch));
        Subject runAs = current.getCallerSubject();
        assertEquals(mgr.getPrincipals(), runAs.getPrincipals());
        // its authentication contexts are bound to it, none to the caller
        assertTrue(runAs.getPrivateCredentials(AuthenticationContext.class).stream().allMatch(c -> c.getSubject() == runAs));
        assertTrue(test.isCallerInRole(runAs, "Batch"));
        // The Batch role belongs only to the run-as subject, not to the caller subject it
        // replaced.
        assertFalse(test.isCallerInRole(mgr, "Batch"));

        AccessControlContext night = access("Night", "Manager");
        // Night is stacked on top of Batch, and its named identity replaces the principals with
        // the staff user's.
        assertTrue(test.establishPrivileges(current, night));
        assertEquals(Set.of(i9staff), current.getCallerSubject().getPrincipals());
        test.revokePrivileges(current, night);
        // Revocations unwind in reverse order, and each one restores the exact subject that was
        // current before its matching establish.
        assertSame(runAs, current.getCallerSubject());
        test.revokePrivileges(current, batch);
        assertSame(mgr, current.getCallerSubject());
    }
}
