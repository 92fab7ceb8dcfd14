package com.borland.security.support.gatekeeper;

import org.omg.CORBA.Policy;

/**
 * Policy (type 0x56495393) that asks the gatekeeper to install its server request interceptor on
 * a POA.
 */
public interface GatekeeperSupportPolicy extends Policy {

    boolean install_server_request_interceptor();
}
