package com.borland.security.provider.authz;

import static org.junit.jupiter.api.Assertions.*;

import com.borland.security.spi.InitializationException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;

import java.io.File;
import java.security.PermissionCollection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class RoleMapAuthorizationProviderTest {

    static RoleMapAuthorizationProvider provider(String path) throws Exception {
        RoleMapAuthorizationProvider p = new RoleMapAuthorizationProvider();
        Map options = new HashMap();
        options.put("rolemap_path", path);
        p.initialize("AuthzService_sample", options);
        return p;
    }

    @Test
    void permissionsOfMatchingRolesAndAliases() throws Exception {
        String path = new File(getClass().getResource("/sample.rolemap").toURI()).getPath();
        RoleMapAuthorizationProvider p = provider(path);
        assertEquals("AuthzService_sample", p.getName());

        Privileges priv = new Privileges("alice", new Subject());
        priv.getAttributes().put("group", Set.of("managers"));
        PermissionCollection perms = p.getPermissions(null, priv);
        assertTrue(perms.implies(new RolePermission("Manager")));
        assertTrue(perms.implies(new RolePermission("Staff")));
        assertFalse(perms.implies(new RolePermission("Guest")));
        assertFalse(perms.implies(new RolePermission("Batch")));

        Privileges anon = new Privileges("bob", new Subject());
        assertTrue(p.getPermissions(null, anon).implies(new RolePermission("Guest")));

        assertEquals("use-caller-identity", p.getRunAsAlias("Batch"));
        assertEquals("alice@corp", p.getRunAsAlias("Auditor"));
        assertNull(p.getRunAsAlias("Manager"));
    }

    @Test
    void unreadableRolemapFailsInitialization(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        assertThrows(InitializationException.class, () -> provider(dir + "/none.rolemap"));
        File cyc = new File(dir, "cycle.rolemap");
        java.nio.file.Files.writeString(cyc.toPath(), "A {\n B\n}\nB {\n A\n}\n");
        assertThrows(InitializationException.class, () -> provider(cyc.getPath()));
    }
}
