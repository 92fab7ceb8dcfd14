package com.borland.security.provider.authz;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A reference from a role to another role, whose rules it includes. Written as the other role's
 * name alone on a line.
 */
public class RoleRef {
    Role _role;

    public RoleRef(Role role) {
        _role = role;
    }

    public void write(PrintWriter outs) throws IOException {
        outs.println("    " + _role._name);
    }

    public boolean equals(Object o) {
        return (o instanceof RoleRef) && ((RoleRef) o)._role == _role;
    }
}
