package com.borland.security.shared;

import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;

import javax.net.ssl.SSLContext;

/**
 * Initial reference "VBSharedSecurityContext": the SSL material of the security service.
 */
public interface Context extends org.omg.CORBA.Object {

    /** The context of client connections. */
    SSLContext getSSLContext();

    /** The context of listeners. */
    SSLContext getServerSSLContext();

    /** The peer authentication policy of the connection about to be made or accepted. */
    void setPeerAuthPolicy(PeerAuthenticationPolicy policy);
}
