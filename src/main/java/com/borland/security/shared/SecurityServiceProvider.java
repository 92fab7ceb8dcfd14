package com.borland.security.shared;

/**
 * The security service.
 */
public interface SecurityServiceProvider {

    IdentityServicesProvider getIdentityServicesProvider();

    /** The authorization domain of the name, or null. */
    AuthorizationDomain getAuthorizationDomain(String domain);
}
