package com.borland.security.spi;

import java.security.Principal;
import java.util.Set;

import org.omg.PortableInterceptor.ORBInitInfo;

/**
 * Binds a security service into ORB start-up through the ORBInitInfo hooks. It also exposes the
 * service's realm, SSO, identity, trust, authorization and socket providers.
 */
public interface SecurityServiceProvider {

    /**
     * At some point in the initialization of an ORB, the orb instance will
     * initialize its interceptors. At that time, this method is called to
     * obtain any local references to ORB services that should be bound to the
     * interceptors.
     *
     * @param info   ORBInitInfo which contains information on appropriate
     *               methods to be called on this interface by the
     *               SecurityServiceInterceptor.
     */
    public void pre_init(ORBInitInfo info);

    /**
     * For those security services implementations which require an intercepter
     * ordering, this is an appropriate time for this.
     */
    public void complete_init(ORBInitInfo info);

    /**
     * This is an opportunity to install any initial references.
     */
    public void post_init(ORBInitInfo info);

    /**
     * @returns returns the RealmManager object for the realm specified.  If a
     * name is not specified this method returns the default RealmManager object
     */
    public RealmManager getRealmManager(Principal realm);

    /**
     * An accessor method to a security service provider's SSOProvider object.
     */
    public SSOProvider getSSOProvider();

    /**
     * An accessor method to a security service provider's identity services
     * provider.
     */
    IdentityServicesProvider getIdentityServicesProvider();

    /**
     * An accessor method to a security service provider's trust provider.
     */
    public TrustProvider getTrustProvider();

    /**
     * A security service may provide multiple Authorization credential issuers.
     * An ORB may provide multiple Authorization Providers. When a service
     * context containing Authorization credentials is received by the ORB, the
     * client side ORB will call establishPrivileges on the
     * AuthorizationProvider registered using the given name.
     *
     * @param dispatchDomain a String which refers to a valid Token type
     * @return an object which implements the AuthorizationProvider interface
     */
    AuthorizationProvider getAuthorizationProvider(String dispatchDomain);

    /**
     * Method that retrieves the SecureSocketsProvider that this
     * SecurityServiceProvider uses to create secure sockets, if applicable.
     */
    public SecureSocketsProvider getSecureSocketsProvider();

    /**
     * Raw Set; the signature does not fix the element type, so callers cast.
     */
    Set getAuthenticationRealms();

    /**
     * Raw Set, as above; callers cast its elements.
     */
    Set getAuthorizationDomains();
}
