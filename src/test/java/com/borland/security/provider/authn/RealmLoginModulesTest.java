package com.borland.security.provider.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.provider.DNPrincipal;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.Realm;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.provider.realmmgr.RealmManagerImpl;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;
import com.mivotro.security.CORBAsec.IdentityHolder;
import com.mivotro.security.CORBAsec.UPUtil;
import com.mivotro.security.CORBAsec.UPident;
import com.mivotro.security.passwordbe.PasswordBackEnd;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The realm login modules in JAAS login contexts named after their realms, and the realm lookup. */
class RealmLoginModulesTest {

    static final Map<String, AppConfigurationEntry[]> REALMS = new HashMap<>();
    static final Configuration CONFIG = new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return REALMS.get(name);
        }
    };
    static InMemoryDirectoryServer ldap;

    static void realm(String name, Class<?> module, String... options) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < options.length; i += 2)
            m.put(options[i], options[i + 1]);
        REALMS.put(name, new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, m)});
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Connection c = Postgres.admin(); Statement st = c.createStatement()) {
            st.execute("drop table if exists besusertable, besusergrouptable, userroles");
            st.execute("create table besusertable (username varchar(32), password bytea)");
            st.execute("create table besusergrouptable (username varchar(32), groupname varchar(32))");
            st.execute("insert into besusergrouptable values ('alice', 'staff'), ('alice', 'admin'), ('bob', 'boss')");
            PreparedStatement ps = c.prepareStatement("insert into besusertable values (?, ?)");
            ps.setString(1, "alice");
            ps.setBytes(2, MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8")));
            ps.execute();
            st.execute("do $$ begin if not exists (select from pg_roles where rolname = 'dbuser') then "
                + "create role dbuser login; end if; end $$");
            st.execute("alter role dbuser password 'secret'");
            st.execute("create table userroles (username varchar(32), rolename varchar(32))");
            st.execute("insert into userroles values ('dbuser', 'clerk'), ('DBUSER', 'auditor'), ('bob', 'boss')");
            st.execute("grant select on userroles to dbuser");
        }
        realm("corp", BasicLoginModule.class, "url", Postgres.URL, "driver", "org.postgresql.Driver",
            "loginuserid", Postgres.USER, "loginpassword", Postgres.PASSWORD, "digesttype", "SHA-256");
        realm("db", JDBCLoginModule.class, "url", Postgres.URL, "driver", "org.postgresql.Driver",
            "roletable", "userroles", "rolenamefield", "rolename", "usernamefieldinroletable", "username");

        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol",
            "cn: Carol Jones", "sn: Jones", "mail: carol@example.com", "userPassword: secret");
        ldap.add("dn: cn=staff,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
            "member: uid=carol,ou=people,dc=example,dc=com");
        ldap.startListening();
        realm("dir", LDAPLoginModule.class, "initialcontextfactory", "com.sun.jndi.ldap.LdapCtxFactory",
            "providerurl", "ldap://127.0.0.1:" + ldap.getListenPort(), "searchbase", "dc=example,dc=com",
            "usernameattribute", "uid", "userattributes", "mail",
            "query1", "group=(&(objectClass=groupOfNames)(member={0}))");
        realm("BackCompat", BackCompatLoginModule.class);
    }

    @AfterAll
    static void tearDown() {
        ldap.shutDown(true);
    }

    /** A password back end that knows alice/secret in group staff. */
    static class Pbe extends org.omg.CORBA.LocalObject implements PasswordBackEnd {
        public boolean authenticate(IdentityHolder h) {
            UPident up = UPUtil.convert(h.value);
            if (!"alice".equals(new String(up.username)) || !"secret".equals(new String(up.password)))
                return false;
            h.value = UPUtil.convert(new UPident(up.username, new char[0], new String[] {"staff"}), null);
            return true;
        }
        public boolean isUserInGroup(String user, String group) { return false; }
        public String[] getAllUsers() { return new String[] {"alice"}; }
        public String[] getAllGroups() { return new String[] {"staff"}; }
        public String[] getUsers(String group) { return new String[0]; }
    }

    /** Logs user in to realm with the credential GSSUP puts in a server subject. */
    static LoginContext login(String realm, String user, String password) throws LoginException {
        Subject s = new Subject();
        s.getPrivateCredentials().add(new PasswordCredential(user, password.toCharArray(), new GSSUPTarget(realm)));
        if (realm.equals("BackCompat"))
            s.getPrivateCredentials().add(new Pbe());
        LoginContext lc = new LoginContext(realm, s, null, CONFIG);
        lc.login();
        return lc;
    }

    static Map attributes(Subject s) {
        return s.getPublicCredentials(Privileges.class).iterator().next().getAttributes();
    }

    @Test
    void basicChecksThePasswordDigestAndReadsTheGroups() throws Exception {
        Subject s = login("corp", "alice", "secret").getSubject();
        assertEquals(Set.of(new UserPrincipal("alice", new GSSUPTarget("corp"))), s.getPrincipals());
        assertEquals(Set.of("staff", "admin"), attributes(s).get("group"));
        assertThrows(LoginException.class, () -> login("corp", "alice", "wrong"));
        assertThrows(LoginException.class, () -> login("corp", "nobody", "secret"));
    }

    @Test
    void jdbcLogsInAsTheDatabaseRoleWithItsRolesUntilLogout() throws Exception {
        LoginContext lc = login("db", "dbuser", "secret");
        Subject s = lc.getSubject();
        assertEquals(Set.of(new UserPrincipal("dbuser", new GSSUPTarget("db"))), s.getPrincipals());
        assertEquals(Set.of("clerk", "auditor"), attributes(s).get("role"));
        assertTrue(s.getPublicCredentials().contains(new RolePermission("clerk")));
        lc.logout();
        assertTrue(s.getPrincipals().isEmpty());
        assertTrue(s.getPublicCredentials().isEmpty());
        assertThrows(LoginException.class, () -> login("db", "dbuser", "wrong"));
    }

    @Test
    void ldapBindsAsTheUserFoundAndAddsAttributesAndGroups() throws Exception {
        Subject s = login("dir", "carol", "secret").getSubject();
        DNPrincipal p = (DNPrincipal) s.getPrincipals().iterator().next();
        assertEquals("carol@dir", p.getName());
        assertEquals(Map.of("uid", "carol", "ou", "people", "cn", "Carol Jones"), p.getAsMap());
        assertEquals("carol@example.com", attributes(s).get("mail"));
        assertEquals(Set.of("staff"), attributes(s).get("group"));
        assertThrows(LoginException.class, () -> login("dir", "carol", "wrong"));
        assertThrows(LoginException.class, () -> login("dir", "carol", ""));
    }

    @Test
    void backCompatAsksThePasswordBackEnd() throws Exception {
        Subject s = login("BackCompat", "alice", "secret").getSubject();
        assertEquals(Set.of(new UserPrincipal("alice", new GSSUPTarget("BackCompat"))), s.getPrincipals());
        assertEquals(Set.of("staff"), attributes(s).get("group"));
        assertThrows(LoginException.class, () -> login("BackCompat", "alice", "wrong"));
    }

    @Test
    void realmManagerAnswersFromTheRealmsModule() {
        RealmManagerImpl corp = new RealmManagerImpl(new Realm("corp"), new SimpleLogger(), 0, CONFIG);
        assertEquals(new UserPrincipal("alice", new GSSUPTarget("corp")), corp.getUser("alice"));
        assertNull(corp.getUser("nobody"));
        assertEquals(List.of("alice"), corp.getUsers());
        RealmManagerImpl dir = new RealmManagerImpl(new Realm("dir"), new SimpleLogger(), 0, CONFIG);
        assertEquals("people", ((DNPrincipal) dir.getUser("carol")).getAsMap().get("ou"));
        assertEquals(List.of("carol"), dir.getUsers());
        RealmManagerImpl bc = new RealmManagerImpl(new Realm("BackCompat"), new SimpleLogger(), 0, CONFIG, new Pbe());
        assertEquals(new UserPrincipal("alice", new GSSUPTarget("BackCompat")), bc.getUser("alice"));
        assertEquals(List.of("alice"), bc.getUsers());
    }
}
