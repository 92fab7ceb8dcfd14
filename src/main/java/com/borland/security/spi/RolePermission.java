package com.borland.security.spi;

import java.security.Permission;

/**
 * The permission to act in a role; it implies only the same role.
 */
public class RolePermission extends Permission {

    public RolePermission(String role) {
        super(role);
    }

    public boolean implies(Permission p) {
        return equals(p);
    }

    public boolean equals(Object o) {
        return o instanceof RolePermission && getName().equals(((RolePermission) o).getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }

    public String getActions() {
        return "";
    }
}
