package com.borland.security.spi;

import org.omg.CSI.AuthorizationElement;
import org.omg.CSIIOP.ServiceConfiguration;

/**
 * Carries privilege attributes in CSIv2 authorization elements.
 */
public interface AttributesCodec {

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
