/*
 * Runs the JDBC and LDAP realm login modules through JAAS LoginContexts named after realms, using
 * a Configuration backed by the REALMS map. setUp first builds a PostgreSQL login role and a role
 * table and registers realm db. It then starts an in-memory LDAP directory holding one user in one
 * group and registers realm dir. login() gives each module a Subject holding the
 * PasswordCredential that the GSSUP server side would put there, so the module reads user,
 * password and realm from that credential. The LDAP test also counts directory connections from
 * the access log to show that each login closes its connections.
 */
package com.borland.security.provider.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.Fixtures;
import com.borland.security.provider.DNPrincipal;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The realm login modules in JAAS login contexts named after their realms. */
class RealmLoginModulesTest {

    /**
     * Maps a realm name to its login module entries; CONFIG returns null for unknown names.
     */
    static final Map<String, AppConfigurationEntry[]> REALMS = new HashMap<>();
    static final Configuration CONFIG = new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return REALMS.get(name);
        }
    };
    static InMemoryDirectoryServer ldap;
    /** The directory's open connections, from its access log. */
    static final AtomicInteger connections = new AtomicInteger();

    /**
     * options alternate between key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException. Each realm gets a single REQUIRED entry, replacing any
     * earlier entry under the same name.
     */
    static void realm(String name, Class<?> module, String... options) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < options.length; i += 2)
            m.put(options[i], options[i + 1]);
        REALMS.put(name, new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, m)});
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Connection c = Fixtures.admin(); Statement st = c.createStatement()) {
            // Dropping the table first lets setUp run again against the same database.
            st.execute("drop table if exists userroles");
            // the database user dbuser/secret; the password goes in as a setting, DDL takes no parameters
            PreparedStatement password = c.prepareStatement("select set_config('test.password', ?, false)");
            password.setString(1, "secret");
            password.execute();
            // A role belongs to the whole cluster and survives between runs, so it is created only
            // when missing, but its password is set every run. format with %L quotes the setting
            // as a literal.
            st.execute("do $$ begin if not exists (select from pg_roles where rolname = 'dbuser') then "
                + "create role dbuser login; end if; "
                + "execute format('alter role dbuser password %L', current_setting('test.password')); end $$");
            st.execute("create table userroles (username varchar(32), rolename varchar(32))");
            PreparedStatement role = c.prepareStatement("insert into userroles values (?, ?)");
            // DBUSER differs from dbuser only in case. The JDBC test expects both clerk and
            // auditor, so the role lookup has to match the name regardless of case, while bob's
            // row must stay out.
            String[][] roles = {{"dbuser", "clerk"}, {"DBUSER", "auditor"}, {"bob", "boss"}};
            for (String[] r : roles) {
                role.setString(1, r[0]);
                role.setString(2, r[1]);
                role.execute();
            }
            // A wrong password makes the JDBC login fail, so the module connects as the user being
            // checked; that role therefore needs read access to the table.
            st.execute("grant select on userroles to dbuser");
        }
        realm("db", JDBCLoginModule.class, "url", Fixtures.PG_URL, "driver", "org.postgresql.Driver",
            "roletable", "userroles", "rolenamefield", "rolename", "usernamefieldinroletable", "username");

        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which getListenPort reads back when the realm
        // is registered.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        cfg.setAccessLogHandler(new Handler() {
            public void publish(LogRecord r) {
                // The counter rises on each logged connect and falls on each disconnect, so zero
                // means no connection is still open.
                if (r.getMessage().contains("] CONNECT "))
                    connections.incrementAndGet();
                else if (r.getMessage().contains("] DISCONNECT "))
                    connections.decrementAndGet();
            }
            public void flush() {
            }
            public void close() {
            }
        });
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol",
            "cn: Carol Jones", "sn: Jones", "mail: carol@example.com", "userPassword: secret");
        ldap.add("dn: cn=staff,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
            "member: uid=carol,ou=people,dc=example,dc=com");
        ldap.startListening();
        // In the query1 filter, {0} is filled with the found user's DN, so groupOfNames entries
        // listing carol as a member give the group attribute.
        realm("dir", LDAPLoginModule.class, "initialcontextfactory", "com.sun.jndi.ldap.LdapCtxFactory",
            "providerurl", "ldap://127.0.0.1:" + ldap.getListenPort(), "searchbase", "dc=example,dc=com",
            "usernameattribute", "uid", "userattributes", "mail",
            "query1", "group=(&(objectClass=groupOfNames)(member={0}))");
    }

    @AfterAll
    static void tearDown() {
        // true closes any connections still open as well.
        ldap.shutDown(true);
    }

    /** Logs user in to realm with the credential GSSUP puts in a server subject. */
    static LoginContext login(String realm, String user, String password) throws LoginException {
        Subject s = new Subject();
        s.getPrivateCredentials().add(new PasswordCredential(user, password.toCharArray(), new GSSUPTarget(realm)));
        // With a null callback handler, the module can get user and password only from the
        // credential in s.
        LoginContext lc = new LoginContext(realm, s, null, CONFIG);
        lc.login();
        return lc;
    }

    static Map attributes(Subject s) {
        return s.getPublicCredentials(Privileges.class).iterator().next().getAttributes();
    }

    @Test
    void jdbcLogsInAsTheDatabaseRoleWithItsRolesUntilLogout() throws Exception {
        LoginContext lc = login("db", "dbuser", "secret");
        Subject s = lc.getSubject();
        // Exactly one principal is expected: the UserPrincipal for dbuser in realm db.
        assertEquals(Set.of(new UserPrincipal("dbuser", new GSSUPTarget("db"))), s.getPrincipals());
        assertEquals(Set.of("clerk", "auditor"), attributes(s).get("role"));
        assertTrue(s.getPublicCredentials().contains(new RolePermission("clerk")));
        // logout must remove the principals and public credentials that login added, leaving both
        // sets empty.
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
        // The DN map holds uid and ou from the entry's DN and cn from the entry itself, but no dc
        // parts.
        assertEquals(Map.of("uid", "carol", "ou", "people", "cn", "Carol Jones"), p.getAsMap());
        assertEquals("carol@example.com", attributes(s).get("mail"));
        assertEquals(Set.of("staff"), attributes(s).get("group"));
        assertThrows(LoginException.class, () -> login("dir", "carol", "wrong"));
        // An empty password must fail, because an LDAP simple bind with an empty password would
        // otherwise count as an unauthenticated bind.
        assertThrows(LoginException.class, () -> login("dir", "carol", ""));
        // the logins leave no connection open, the anonymous lookup's included
        for (int i = 0; i < 50 && connections.get() > 0; i++)
            Thread.sleep(100);
        assertEquals(0, connections.get());
    }
}
