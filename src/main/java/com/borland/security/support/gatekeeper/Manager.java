package com.borland.security.support.gatekeeper;

import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Initial reference "VBGatekeeperCSI": the gatekeeper's CSIv2 support.
 */
public interface Manager {

    /** The server request interceptor of gatekeeper-forwarding POAs. */
    ServerRequestInterceptor getServerRequest();

    /** The gatekeeper's choice for the current call, or null. */
    PeerInfo getCurrentPeerInfo();
}
