package com.borland.security.spi;

import com.borland.security.shared.Resource;

import java.security.PermissionCollection;
import java.util.Map;

/**
 * A source of authorization decisions for an authorization domain: which roles (as
 * RolePermissions) the caller's privileges give, and the identity a run-as role runs as.
 */
public interface AuthorizationServiceProvider {

    /**
     * Sets the provider up under a name from the domain's options.
     */
    void initialize(String name, Map options) throws InitializationException;

    /**
     * The name given to initialize.
     */
    String getName();

    /**
     * The permissions the privileges hold on the resource, which may be null.
     */
    PermissionCollection getPermissions(Resource resource, Privileges privileges);

    /**
     * The alias ("use-caller-identity" or "user@realm") the role runs as, or null.
     */
    String getRunAsAlias(String role);
}
