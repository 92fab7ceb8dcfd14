/*
 * Checks RoleMap's text format: the sample resource, written out and read back, yields the same
 * text, and malformed maps are refused with IllegalRuleException.
 */
package com.borland.security.provider.authz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RoleMapTest {
    /**
     * Fixes the order in which write() emits roles, so two writes of equal maps give equal text.
     */
    static final String[] ROLES = {"Manager", "Staff", "Guest", "Batch", "Auditor"};

    static RoleMap sample() throws Exception {
        return RoleMap.read(new BufferedReader(new InputStreamReader(
            RoleMapTest.class.getResourceAsStream("/sample.rolemap"), "UTF-8")));
    }

    static RoleMap read(String s) throws Exception {
        return RoleMap.read(new BufferedReader(new StringReader(s)));
    }

    static String write(RoleMap m) throws Exception {
        StringWriter w = new StringWriter();
        PrintWriter p = new PrintWriter(w);
        for (String r : ROLES)
            m.get(r).write(p);
        p.flush();
        return w.toString();
    }

    @Test
    void writtenRolesReadBack() throws Exception {
        String text = write(sample());
        RoleMap back = read(text);
        // Comparing the written text instead of the objects checks that reading loses nothing that
        // writing shows.
        assertEquals(text, write(back));
        // Rules must survive the round trip too: Staff still matches group=managers and Guest
        // still refuses group=staff.
        assertTrue(back.get("Staff").matches(Map.of("group", "managers")));
        assertFalse(back.get("Guest").matches(Map.of("group", "staff")));
    }

    @Test
    void refusedMaps() {
        // Refused in turn: roles that name each other in a cycle A, B, C, A; the same rule twice;
        // two run-as entries; and a block with no closing brace.
        assertThrows(IllegalRuleException.class, () -> read("A {\n B\n}\nB {\n C\n}\nC {\n A\n}\n"));
        assertThrows(IllegalRuleException.class, () -> read("A {\n g=x\n g=x\n}\n"));
        assertThrows(IllegalRuleException.class, () -> read("A {\n run-as: a@r\n run-as: b@r\n}\n"));
        assertThrows(IllegalRuleException.class, () -> read("A {\n g=x\n"));
    }
}
