package com.borland.security.provider.authz;

import com.borland.security.shared.Resource;
import com.borland.security.spi.AuthorizationServiceProvider;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The default authorization service provider: the roles of the rolemap file named by the
 * rolemap_path option.
 */
public class RoleMapAuthorizationProvider implements AuthorizationServiceProvider {
    private String _name;
    private RoleMap _roleMap;

    /**
     * Reads the rolemap at the rolemap_path option.
     * @exception InitializationException if the file cannot be read or parsed
     */
    public void initialize(String name, Map options) throws InitializationException {
        _name = name;
        String path = (String) options.get("rolemap_path");
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                _roleMap = RoleMap.read(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new InitializationException("Could not read rolemap " + path + ": " + e);
        }
    }

    public String getName() {
        return _name;
    }

    /**
     * A RolePermission for each role with a rule that holds for the privileges' DN attributes and
     * attributes; the resource is not used.
     */
    public PermissionCollection getPermissions(Resource resource, Privileges privileges) {
        Map attrs = new HashMap();
        if (privileges.getDNAttributes() != null)
            attrs.putAll(privileges.getDNAttributes());
        attrs.putAll(privileges.getAttributes());
        Permissions perms = new Permissions();
        for (Iterator i = _roleMap._roles.values().iterator(); i.hasNext(); ) {
            Role r = (Role) i.next();
            if (r.matches(attrs))
                perms.add(new RolePermission(r._name));
        }
        return perms;
    }

    public String getRunAsAlias(String role) {
        Role r = _roleMap.get(role);
        return (r == null) ? null : r.getAlias();
    }
}
