package com.borland.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.security.csiv2.GSSNTExportedNameImpl;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IdentityTypesTest {

    @Test
    void realmTravelsAsRfc2743ExportedName() throws Exception {
        byte[] expected = {4, 1, 0, 8, 6, 6, 0x67, (byte) 0x81, 2, 1, 1, 1, 0, 0, 0, 5, '@', 'c', 'o', 'r', 'p'};
        assertArrayEquals(expected, new Realm("corp").getTarget().getEncoded());
        assertArrayEquals(expected, new GSSUPTarget("corp").getEncoded());
        assertEquals(new Realm("corp"), new Realm(new GSSNTExportedNameImpl(expected)));
        assertEquals("corp", new GSSUPTarget(new GSSNTExportedNameImpl(expected).getName()).getName());
        assertThrows(IOException.class, () -> new GSSNTExportedNameImpl(new byte[] {4, 1, 0, 8, 6}));
    }

    @Test
    void parseDNGivesLowerCaseKeysAndSetsForRepeatedTypes() {
        Map m = DNPrincipal.parseDN("CN=Bob Smith,OU=dev,OU=staff,O=corp");
        assertEquals("Bob Smith", m.get("cn"));
        assertEquals(Set.of("dev", "staff"), m.get("ou"));
        m.remove("o");
        assertEquals(2, m.size());
    }
}
