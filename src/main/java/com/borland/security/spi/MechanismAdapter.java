package com.borland.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * An identity adapter bound to a GSS mechanism.
 */
public interface MechanismAdapter extends IdentityAdapter {

    /**
     * The dotted OID of the mechanism.
     */
    String getOid();

    /**
     * The target of the given name and login configuration.
     */
    Target getTarget(String targetName, AppConfigurationEntry[] targetConfiguration);
}
