package com.borland.security.spi;

import javax.security.auth.Subject;

import org.omg.CSI.IdentityToken;

/**
 * A CSIv2 authentication mechanism: builds the authentication tokens of one GSS mechanism and
 * carries identities through identity tokens.
 */
public interface AuthenticationMechanism extends MechanismAdapter {

    IdentityToken exportIdentity(Subject subject) throws NoCredentialsException;

    /**
     * The client authentication token for the subject's credential.
     */
    byte[] createInitContext(Subject subject) throws NoCredentialsException;
}
