// Stand-in for the host ORB's server connection manager
// (com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ServerConnectionManager {

    /** The server engine the manager belongs to. */
    ServerEngine getEngine();
}
