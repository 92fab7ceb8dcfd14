package com.borland.security.shared;

/**
 * The security service.
 */
public interface SecurityServiceProvider {

    IdentityServicesProvider getIdentityServicesProvider();
}
