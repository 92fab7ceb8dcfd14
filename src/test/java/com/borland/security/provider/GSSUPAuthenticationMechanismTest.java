/*
 * Drives both sides of the GSSUP authentication mechanism. It covers building and reading an
 * initial context, exporting and importing identity tokens, retrying a refused login through a
 * callback handler, and deleting an identity. One mechanism instance is initialized once with the
 * ORB, a shared TargetInfo map keyed by realm name and the default realm "home". Because
 * targetInfo is shared, entries one test adds stay visible to later tests. client() puts one
 * PasswordCredential into a fresh Subject, and credential() reads the first one back; credential()
 * throws NoSuchElementException when there is none.
 */
package com.borland.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.Fixtures;
import com.borland.security.core.TargetInfo;
import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.csiv2.GssOid;
import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.Privileges;
import com.mivotro.vbroker.orb.ORB;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CSI.GSS_NT_ExportedNameHelper;
import org.omg.CSI.IdentityToken;
import org.omg.IOP.Codec;

class GSSUPAuthenticationMechanismTest {

    static ORB orb;
    static Codec codec;
    /**
     * Handed to the mechanism in start() and filled in later by a test, which keys its entry by
     * realm name.
     */
    static Map targetInfo = new HashMap();
    static GSSUPAuthenticationMechanism mech = new GSSUPAuthenticationMechanism();

    @BeforeAll
    static void start() throws Exception {
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], Fixtures.orbProperties(null));
        codec = Fixtures.codec(orb);
        Map cfg = new HashMap();
        cfg.put("ORB", orb);
        cfg.put("TargetInfo", targetInfo);
        cfg.put("LogLevel", 0);
        cfg.put("defaultRealm", "home");
        mech.initialize("GSSUP", cfg);
    }

    static Subject client(String user, String password, String realm) {
        Subject s = new Subject();
        s.getPrivateCredentials().add(new PasswordCredential(user, password.toCharArray(), new GSSUPTarget(realm)));
        return s;
    }

    static PasswordCredential credential(Subject s) {
        return (PasswordCredential) s.getPrivateCredentials(PasswordCredential.class).iterator().next();
    }

    @Test
    void userNamesWithAtOrBackslashSurvive() throws Exception {
        for (String user : new String[] {"x@y", "a\\b"}) {
            Subject server = new Subject();
            // The client's init context goes straight into the server side with no ORB call in
            // between. The names contain the at sign and backslash that the name form treats
            // specially, and they must come back unchanged.
            mech.processInitContext(server, mech.createInitContext(client(user, "pw", "corp")));
            assertEquals(user, credential(server).username());
        }
    }

    @Test
    void exportedIdentityImportsAsTheSameUser() throws Exception {
        Subject s = new Subject();
        s.getPrincipals().add(new UserPrincipal("bob", new GSSUPTarget("corp")));
        Subject server = new Subject();
        // Export reads the UserPrincipal from s. Importing into an empty server Subject must leave
        // a UserPrincipal whose full name joins user and realm: bob and corp give bob@corp.
        mech.importIdentity(server, mech.exportIdentity(s));
        UserPrincipal p = (UserPrincipal) mech.getPrincipal(server);
        assertEquals("bob", p.getUserName());
        assertEquals("bob@corp", p.getName());
    }

    /**
     * Builds an IdentityToken whose principal_name branch holds a GSS exported name under the
     * given mechanism OID, encoded as an Any with the ORB's codec.
     */
    static IdentityToken nameToken(GssOid mechanism, String name) throws Exception {
        Any any = orb.create_any();
        GSS_NT_ExportedNameHelper.insert(any,
            new GSSNTExportedNameImpl(mechanism, name.getBytes(StandardCharsets.UTF_8)).getEncoded());
        IdentityToken t = new IdentityToken();
        t.principal_name(codec.encode_value(any));
        return t;
    }

    @Test
    void identityWithoutRealmGetsTheDefaultRealm() throws Exception {
        Subject server = new Subject();
        // "alice" has no realm part, so the import must append the configured default realm,
        // giving alice@home.
        mech.importIdentity(server, nameToken(GssOid.GSSUP, "alice"));
        assertEquals("alice@home", mech.getPrincipal(server).getName());
    }

    @Test
    void absentAnonymousAndForeignIdentitiesAreRefused() throws Exception {
        IdentityToken absent = new IdentityToken();
        absent.absent(true);
        IdentityToken anonymous = new IdentityToken();
        anonymous.anonymous(true);
        // The absent and anonymous branches are refused, and so is a well-formed name under the
        // Kerberos mechanism OID; exporting from a Subject with no principal throws as well.
        for (IdentityToken t : new IdentityToken[] {absent, anonymous, nameToken(GssOid.KRB5, "bob@CORP")})
            assertThrows(NoCredentialsException.class, () -> mech.importIdentity(new Subject(), t));
        assertThrows(NoCredentialsException.class, () -> mech.exportIdentity(new Subject()));
    }

    @Test
    void refusedAuthenticationAsksAgainThroughTheHandler() {
        Subject s = client("bob", "wrong", "corp");
        PasswordCredential old = credential(s);
        String[] prompt = new String[1];
        // The handler answers every callback: YES to the confirmation, bob as the name and a new
        // password. Any other callback type is cast to PasswordCallback, so an unexpected kind
        // throws ClassCastException.
        Subject retry = mech.processErrorContext(s, new byte[0], callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof ConfirmationCallback) {
                    prompt[0] = ((ConfirmationCallback) c).getPrompt();
                    ((ConfirmationCallback) c).setSelectedIndex(ConfirmationCallback.YES);
                } else if (c instanceof NameCallback) {
                    ((NameCallback) c).setName("bob");
                } else {
                    ((PasswordCallback) c).setPassword("right".toCharArray());
                }
            }
        });
        // The confirmation prompt must name the realm. The old credential must be destroyed and
        // removed from s, while the returned Subject holds the new password and bob's
        // UserPrincipal for corp.
        assertTrue(prompt[0].contains("corp"));
        assertTrue(old.isDestroyed());
        assertTrue(s.getPrivateCredentials().isEmpty());
        assertEquals("right", new String(credential(retry).toCharArray()));
        assertTrue(retry.getPrincipals().contains(new UserPrincipal("bob", new GSSUPTarget("corp"))));
    }

    @Test
    void targetInfoKeyedByRealmNameHandsDeletionToItsAdapter() {
        Subject[] deleted = new Subject[1];
        // An entry for realm "ext" whose adapter only records the Subject it is asked to delete.
        TargetInfo info = new TargetInfo();
        info.adapter = new IdentityAdapter() {
            public String getName() { return "test"; }
            public Principal getPrincipal(Subject s) { return null; }
            public Privileges getPrivileges(Subject s) { return null; }
            public void deleteIdentity(Subject s) { deleted[0] = s; }
        };
        targetInfo.put("ext", info);
        Subject s = client("bob", "pw", "ext");
        s.getPublicCredentials().add(new Privileges("bob@ext", s));
        // The credential's realm ext has a TargetInfo entry, so deletion goes to that adapter. The
        // Privileges credential is still in s afterwards, which shows the mechanism did not remove
        // it itself.
        mech.deleteIdentity(s);
        assertSame(s, deleted[0]);
        assertEquals(1, s.getPublicCredentials(Privileges.class).size());
    }
}
