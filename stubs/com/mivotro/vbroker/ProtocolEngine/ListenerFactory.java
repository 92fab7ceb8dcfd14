// Stand-in for the host ORB's listener plug-in
// (com.mivotro.vbroker.ProtocolEngine.ListenerFactory), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ListenerFactory {

    /** A listener for the server connection manager, configured under the listen address. */
    Listener create(ServerConnectionManager scm, String listenAddress, String listenOptions);
}
