// Stand-in for the host ORB's socket connection
// (com.mivotro.vbroker.ProtocolEngine.SocketConnection), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface SocketConnection extends Connection {
}
