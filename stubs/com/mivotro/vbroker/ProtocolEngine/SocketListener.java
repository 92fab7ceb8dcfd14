// Stand-in for the host ORB's socket listener (com.mivotro.vbroker.ProtocolEngine.SocketListener),
// which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface SocketListener extends Listener {
}
