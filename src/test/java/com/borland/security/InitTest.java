/*
 * Starts the ORB from the sample configuration after seeding one user in the realm's PostgreSQL
 * tables, then checks what the start registers: the security context, realms and default realm,
 * security policies, and the login and run-as paths. Several tests start a second ORB with changed
 * properties. These cover a JAAS file without realm entries, a missing rolemap, and a back-compat
 * realm over a map-backed password back end servant. The shared ORB, Current and identity services
 * provider are static and filled once in BeforeAll, and every test reads them.
 */
package com.borland.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.csiv2.ASMechValue;
import com.borland.security.csiv2.ServerQoPConfigHelper;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.spi.Target;
import com.borland.security.support.gatekeeper.GatekeeperSupportPolicy;
import com.mivotro.security.passwordbe.MapBackEnd;
import com.mivotro.security.passwordbe.PasswordBackEnd;
import com.mivotro.vbroker.orb.ORB;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.PolicyError;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;

/** The security service as the start creates it from the sample configuration (config/). */
class InitTest {

    static ORB orb;
    static Current current;
    static IdentityServicesProvider idp;

    @BeforeAll
    static void start() throws Exception {
        // the realm's tables as the README sets them up
        Fixtures.seed("alice", "secret", "staff");
        orb = Fixtures.start(Fixtures.sample());
        current = (Current) orb.resolve_initial_references("VBSharedSecurityCurrent");
        // The identity services provider is reached through the provider of the shared Current, so
        // every test uses the realms of this one start.
        idp = current.getProvider().getIdentityServicesProvider();
    }

    @Test
    void startRegistersTheServiceWithItsRealms(@TempDir Path dir) throws Exception {
        assertInstanceOf(Context.class, orb.resolve_initial_references("VBSharedSecurityContext"));
        // Exactly one AS context is published, keyed by the realm "corp", which is also the
        // default realm.
        assertEquals(Set.of("corp"), idp.get_ASContexts().keySet());
        assertEquals("corp", idp.getDefaultRealm().getName());
        // A server QoP config created with the realm list {"corp"} keeps that name as its first
        // realm.
        assertEquals("corp", ServerQoPConfigHelper.createConfig(orb, false, (short) 1, (short) 3, true,
                                                                new String[] {"corp"}, null).realms[0]);

        Path jaas = dir.resolve("jaas.config");
        // Both entries name only a platform login module, and neither is taken as a realm.
        Files.writeString(jaas, "Client { com.sun.security.auth.module.KeyStoreLoginModule optional; };\n"
                          + "System { com.sun.security.auth.module.KeyStoreLoginModule optional; };\n");
        Properties props = Fixtures.sample();
        props.setProperty("vbroker.security.authentication.config", jaas.toString());
        ORB other = Fixtures.start(props);
        // Fixtures.log holds what this second start wrote to standard error, and it doubles as the
        // failure message.
        assertTrue(Fixtures.log.contains("The JAAS configuration " + jaas + " names no realm"), Fixtures.log);
        // Because the file names no realm, the second ORB publishes no AS contexts at all.
        assertTrue(((Current) other.resolve_initial_references("VBSharedSecurityCurrent"))
                   .getProvider().getIdentityServicesProvider().get_ASContexts().isEmpty());
    }

    @Test
    void startCreatesTheSecurityPoliciesAndRefusesAWrongValue() throws Exception {
        Any gatekeeper = orb.create_any();
        gatekeeper.insert_boolean(true);
        // For this policy type, a boolean Any holding true gives a gatekeeper policy whose
        // install_server_request_interceptor returns true.
        assertTrue(((GatekeeperSupportPolicy) orb.create_policy(1447646099, gatekeeper)).install_server_request_interceptor());
        Any wrong = orb.create_any();
        wrong.insert_string("SSL");
        // A string Any for these two policy types is refused with the reason BAD_POLICY_TYPE.
        assertEquals(BAD_POLICY_TYPE.value, assertThrows(PolicyError.class, () -> orb.create_policy(1447646097, wrong)).reason);
        assertEquals(BAD_POLICY_TYPE.value, assertThrows(PolicyError.class, () -> orb.create_policy(1447646096, wrong)).reason);
        Any none = orb.create_any();
        ServerQoPConfigHelper.insert(none, null);
        // A null QoP config inside the Any is refused with BAD_POLICY_VALUE, which differs from
        // the type error above.
        assertEquals(BAD_POLICY_VALUE.value, assertThrows(PolicyError.class, () -> orb.create_policy(1447646098, none)).reason);
    }

    @Test
    void unreadableRolemapStopsTheStart(@TempDir Path dir) throws Exception {
        Properties props = Fixtures.sample();
        // The empty temporary directory holds no rolemap for the sample domain, and the start
        // throws instead of going on without one.
        props.setProperty("vbroker.security.domain.sample.config_root", dir.toString());
        assertThrows(IllegalArgumentException.class, () -> Fixtures.start(props));
    }

    @Test
    void backCompatRealmThroughThePasswordBackEndServant(@TempDir Path dir) throws Exception {
        Path jaas = dir.resolve("jaas.config");
        // The only realm entry uses the back-compat login module, and the default realm below is
        // set to that entry's name.
        Files.writeString(jaas, "BackCompat { com.borland.security.provider.authn.BackCompatLoginModule required; };\n");
        Properties props = Fixtures.sample();
        props.setProperty("vbroker.security.authentication.config", jaas.toString());
        props.setProperty("vbroker.security.defaultRealm", "BackCompat");
        // The CustomDB properties pick the map back end. The assertions below show that
        // user.<name> sets a password and group.<name> lists the group's members.
        props.setProperty("vbroker.security.passwordBackEnd", "CustomDB");
        props.setProperty("vbroker.security.CustomDB.type", MapBackEnd.class.getName());
        props.setProperty("vbroker.security.CustomDB.user.alice", "secret");
        props.setProperty("vbroker.security.CustomDB.group.staff", "alice");
        IdentityServicesProvider bc = ((Current) Fixtures.start(props).resolve_initial_references("VBSharedSecurityCurrent"))
            .getProvider().getIdentityServicesProvider();

        Subject s = bc.authenticate(new IdentityWallet("alice", "secret".toCharArray(), "BackCompat"));
        AuthenticationContext ctx = AuthenticationContext.get(s);
        UserPrincipal alice = new UserPrincipal("alice", new GSSUPTarget("BackCompat"));
        assertEquals(alice, ctx.getAdapter().getPrincipal(s));
        // The group attribute comes from the map back end's group property, not from the
        // PostgreSQL tables.
        assertEquals(Set.of("staff"), ctx.getAdapter().getPrivileges(s).getAttributes().get("group"));
        // The authenticated subject carries exactly one PasswordBackEnd among its private
        // credentials.
        assertEquals(1, s.getPrivateCredentials(PasswordBackEnd.class).size());
        // A wrong password is rejected by the back end and surfaces as NO_PERMISSION.
        assertThrows(NO_PERMISSION.class,
                     () -> bc.authenticate(new IdentityWallet("alice", "wrong".toCharArray(), "BackCompat")));
        // A run-as lookup with an explicit realm also resolves through the back-compat realm.
        assertEquals(Set.of(alice), bc.getRunAsIdentity("alice@BackCompat").getPrincipals());
    }

    @Test
    void loginGivesAnAuthenticatorWhoseTokenCarriesTheUser() throws Exception {
        // the target as a client finds it in the AS context the realm publishes
        Target corp = idp.gss_import_target((ASMechValue) idp.get_ASContexts().get("corp"));
        // login stores the identity in the provider, so hasIdentity turns true and an
        // authenticator for the "corp" target becomes available.
        idp.login(new IdentityWallet("alice", "secret".toCharArray(), "corp"));
        assertTrue(idp.hasIdentity());

        AuthenticationContext ctx = (AuthenticationContext) idp.get_usable_authenticator(corp);
        // The token is built from the authenticator's own subject and then decoded with the codec
        // as a GSSUP InitialContextToken.
        byte[] token = ctx.getAuthenticationMechanism().createInitContext(ctx.getSubject());
        InitialContextToken t = InitialContextTokenHelper.extract(Fixtures.codec(orb).decode_value(token, InitialContextTokenHelper.type()));
        // The user name in the token is qualified with the realm as name@realm, while the password
        // goes as given. Both are UTF-8 bytes.
        assertEquals("alice@corp", new String(t.username, StandardCharsets.UTF_8));
        assertEquals("secret", new String(t.password, StandardCharsets.UTF_8));
        // No identity was logged in for a realm "other", so there is no authenticator for it.
        assertNull(idp.get_usable_authenticator(new GSSUPTarget("other")));
    }

    @Test
    void authenticationGoesThroughTheRealmsLoginModule() {
        Subject s = idp.authenticate(new IdentityWallet("alice", "secret".toCharArray(), "corp"));
        AuthenticationContext ctx = AuthenticationContext.get(s);
        assertEquals(new UserPrincipal("alice", new GSSUPTarget("corp")), ctx.getAdapter().getPrincipal(s));
        // The group attribute holds the group given to the user when seeding.
        assertEquals(Set.of("staff"), ctx.getAdapter().getPrivileges(s).getAttributes().get("group"));

        // A wrong password fails with NO_PERMISSION rather than returning null.
        assertThrows(NO_PERMISSION.class,
                     () -> idp.authenticate(new IdentityWallet("alice", "wrong".toCharArray(), "corp")));
        // A realm with no JAAS entry fails the same way.
        assertThrows(NO_PERMISSION.class,
                     () -> idp.authenticate(new IdentityWallet("alice", "secret".toCharArray(), "nowhere")));
    }

    @Test
    void runAsIdentityResolvesThroughTheRealmsUserLookup() {
        UserPrincipal alice = new UserPrincipal("alice", new GSSUPTarget("corp"));
        // Only a name is given, with no password, yet the subject carries an authentication
        // context.
        Subject s = idp.getRunAsIdentity("alice@corp");
        assertEquals(Set.of(alice), s.getPrincipals());
        assertTrue(AuthenticationContext.get(s) != null);
        // no realm: the default realm
        assertEquals(Set.of(alice), idp.getRunAsIdentity("alice").getPrincipals());
        // An unknown user in a known realm gives null, not an exception.
        assertNull(idp.getRunAsIdentity("nobody@corp"));
        // a realm without JAAS entry
        assertNull(idp.getRunAsIdentity("alice@nowhere"));
    }
}
