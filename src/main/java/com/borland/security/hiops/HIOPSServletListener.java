package com.borland.security.hiops;

import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

/**
 * The listener of the "HIOPS-SERVLET" type; it listens over SSL as HIOPSListener does.
 */
public class HIOPSServletListener extends HIOPSListener {

    public HIOPSServletListener(ORB orb, ServerConnectionManager scm, String listenAddress) {
        super(orb, scm, listenAddress);
    }
}
