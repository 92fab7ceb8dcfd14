/*
 * Checks how IdentityWallet fills a Subject. A password wallet adds a UserPrincipal and one
 * PasswordCredential per realm, and a later wallet for the same realm replaces the earlier
 * password. A wallet with groups and no password adds a Privileges public credential instead.
 */
package com.borland.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.spi.Privileges;

import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class IdentityWalletTest {

    @Test
    void populateSubjectGivesUserAndOnePasswordCredentialPerRealm() {
        Subject s = new Subject();
        new IdentityWallet("bob", "old".toCharArray(), "corp").populateSubject(s);
        new IdentityWallet("bob", "pw".toCharArray(), "corp").populateSubject(s);
        new IdentityWallet("bob", "pw2".toCharArray(), "dev").populateSubject(s);

        assertTrue(s.getPrincipals().contains(new UserPrincipal("bob", new GSSUPTarget("corp"))));
        Set creds = s.getPrivateCredentials(PasswordCredential.class);
        // Three wallets but two realms, so there are two credentials: pw replaced old for corp,
        // and dev keeps pw2.
        assertEquals(2, creds.size());
        for (Object o : creds) {
            PasswordCredential c = (PasswordCredential) o;
            assertEquals("bob", c.username());
            assertEquals(c.target().equals(new GSSUPTarget("corp")) ? "pw" : "pw2", new String(c.toCharArray()));
        }
    }

    @Test
    void walletWithoutPasswordGivesPrivilegesWithGroups() {
        Subject s = new Subject();
        new IdentityWallet("alice", "corp", new String[] {"staff", "dev"}).populateSubject(s);
        Privileges p = (Privileges) s.getPublicCredentials(Privileges.class).iterator().next();
        assertEquals("alice@corp", p.getSubjectName());
        assertEquals(Set.of("staff", "dev"), p.getAttributes().get("group"));
        // The user name is also stored as the cn DN attribute, and no private credential is added.
        assertEquals("alice", p.getDNAttributes().get("cn"));
        assertTrue(s.getPrivateCredentials().isEmpty());
    }
}
