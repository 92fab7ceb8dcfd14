/*
 * Checks that the ATS codec carries privilege attributes through CSI authorization elements and
 * skips elements it cannot use. One ORB is built before any test runs and passed to the codec's
 * initialize in a config map. After that, encode and decode can run. encoded() builds a Privileges
 * with a group set and a role and encodes it against the codec's own privilege authorities. Each
 * test then decodes into a fresh Privileges for the same subject name and checks its attributes
 * and the RolePermission credentials on its Subject.
 */
package com.borland.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.Fixtures;
import com.borland.security.provider.ATS.Assertion;
import com.borland.security.provider.ATS.PrivilegeAttributes;
import com.borland.security.provider.ATS.PrivilegeAttributesHelper;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;
import com.mivotro.vbroker.orb.ORB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CSI.AuthorizationElement;

class ATSCodecTest {

    static ORB orb;
    /**
     * Shared by both tests; start() must have initialized it before any encode or decode call.
     */
    static ATSCodec ats = new ATSCodec();

    @BeforeAll
    static void start() throws Exception {
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], Fixtures.orbProperties(null));
        Map cfg = new HashMap();
        cfg.put("ORB", orb);
        cfg.put("LogLevel", 0);
        ats.initialize("ATS", cfg);
    }

    static AuthorizationElement[] encoded(String subjectName) throws Exception {
        Privileges p = new Privileges(subjectName, new Subject());
        p.getAttributes().put("group", new HashSet(Set.of("staff", "dev")));
        p.getAttributes().put("role", "admin");
        // The authorities come from the codec itself, so encode is asked only for what it
        // supports; the first test expects exactly one element back.
        return ats.encode(ats.getPrivilegeAuthorities(), p, null);
    }

    @Test
    void privilegesTravelAndRoleBecomesRolePermission() throws Exception {
        AuthorizationElement[] elements = encoded("bob@corp");
        assertEquals(1, elements.length);
        Privileges q = new Privileges("bob@corp", new Subject());
        // decode fills q in place instead of returning a new object, and the role string is also
        // expected to appear as a RolePermission public credential.
        ats.decode(elements, q, null);
        assertEquals(Set.of("staff", "dev"), q.getAttributes().get("group"));
        assertEquals("admin", q.getAttributes().get("role"));
        assertTrue(q.getSubject().getPublicCredentials(RolePermission.class).contains(new RolePermission("admin")));
    }

    @Test
    void unreadableElementIsSkippedAndForeignMagicIgnored() throws Exception {
        Privileges q = new Privileges("bob@corp", new Subject());
        // the magic and version, then a subject string of size 0 (MARSHAL from the codec)
        byte[] octets = {0, 0, 0, 0, 0, 0, 0, 6, 'B', 'S', 'S', 'A', 'T', 'S', 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        AuthorizationElement bad = new AuthorizationElement(ats.getSupportedEncoding(), octets);
        // The unreadable element comes first, so finding the role in q shows that decode carries
        // on past it instead of stopping at the first failure.
        ats.decode(new AuthorizationElement[] {bad, encoded("bob@corp")[0]}, q, null);
        assertEquals("admin", q.getAttributes().get("role"));

        Any any = orb.create_any();
        // A well-formed PrivilegeAttributes value whose magic field is the bytes of "XXXXXX". The
        // empty attribute map afterwards shows that its group assertion was not applied.
        PrivilegeAttributesHelper.insert(any, new PrivilegeAttributes("XXXXXX".getBytes(), (short) 1, "ann@corp",
            new Assertion[] {new Assertion("group", new String[] {"x"})}));
        byte[] foreign = Fixtures.codec(orb).encode_value(any);
        Privileges r = new Privileges("ann@corp", new Subject());
        ats.decode(new AuthorizationElement[] {new AuthorizationElement(ats.getSupportedEncoding(), foreign)}, r, null);
        assertTrue(r.getAttributes().isEmpty());
    }
}
