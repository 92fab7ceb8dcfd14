package com.borland.security.spi;

import java.util.Map;

import org.omg.CSI.AuthorizationElement;
import org.omg.CSIIOP.ServiceConfiguration;

/**
 * Carries privilege attributes in CSIv2 authorization elements.
 */
public interface AttributesCodec {

    void initialize(String name, Map props) throws InitializationException;

    String getName();

    /**
     * The privilege authorities this codec speaks for.
     */
    ServiceConfiguration[] getPrivilegeAuthorities();

    /**
     * The authorization element type this codec writes.
     */
    int getSupportedEncoding();

    boolean supportsClientDelegation();

    /**
     * The elements for the privileges, for the authorities the target supports.
     */
    AuthorizationElement[] encode(ServiceConfiguration[] supportedMech, Privileges client,
                                  Privileges delegatedClient) throws NoDelegatePermissionException;

    /**
     * Adds the attributes of the elements to the privileges they name.
     */
    void decode(AuthorizationElement[] tokens, Privileges client, Privileges delegatedClient);
}
