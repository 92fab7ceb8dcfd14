package com.borland.security.spi;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.omg.CSI.IdentityToken;

/**
 * A CSIv2 authentication mechanism: builds and reads the authentication tokens of one GSS
 * mechanism and carries identities through identity tokens.
 */
public interface AuthenticationMechanism extends MechanismAdapter {

    void initialize(String mechanismName, Map config) throws InitializationException;

    IdentityToken exportIdentity(Subject subject) throws NoCredentialsException;

    void importIdentity(Subject subject, IdentityToken token) throws NoCredentialsException;

    void setPrivileges(Privileges privileges);

    /**
     * The client authentication token for the subject's credential.
     */
    byte[] createInitContext(Subject subject) throws NoCredentialsException;

    /**
     * Reads a client authentication token into the subject's credentials.
     */
    Target processInitContext(Subject subject, byte[] data);

    byte[] createFinalContext(Subject subject);

    void processFinalContext(Subject subject, byte[] finalToken);

    byte[] createErrorContext(Subject subject, Throwable cause);

    /**
     * Handles a refused authentication; returns a subject to retry with, or null.
     */
    Subject processErrorContext(Subject subject, byte[] errorBytes, CallbackHandler handler);

    void destroyPrivateCredentials(Subject subject);

    Subject acquireCredentials(Target target, CallbackHandler handler);

    Subject acquireCredentials(String target, CallbackHandler handler);

    Target getTarget(String targetName);

    Target getTarget(byte[] nameBytes);
}
